/*
 * Handles sign-in: once the storage permission is granted it prepares the app directories and
 * fills the form from stored credentials, then either waits for the user or signs in with a
 * session id handed in by the launching intent. A manual login goes to one of two endpoints chosen
 * by the region views, and its response triggers a user-info request; the user-info response saves
 * the user, marks the app logged in and starts MainActivity, and the result from MainActivity
 * closes this page. handleCustomMessage takes handler messages that hide the splash image, close
 * the page, store the login type and region passed on to MainActivity, or replace the region list.
 * loggingIn blocks repeat submissions, and autoLogin decides whether a failure closes the page.
 */
package com.talverio.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.adapter.RegionAdapter;
import com.talverio.bean.ResponseBean;
import com.talverio.bean.User;
import com.talverio.bean.UserInfo;
import com.talverio.net.ApiRequests;
import com.talverio.util.ActivityMessenger;
import com.talverio.util.AppSettings;
import com.talverio.util.AppUtils;
import com.talverio.util.CurrentPaperState;
import com.talverio.util.JsonUtils;
import com.talverio.util.LoginHelper;
import com.talverio.util.StorageUtils;
import com.talverio.util.ViewUtils;

import java.util.List;

public class LoginActivity extends BaseActivity {

    /**
     * Region entries for the list view; the entry marked disabled is the selected one, and
     * getLoginSource reads its login source.
     */
    private List<RegionAdapter.RegionItem> regions;

    private EditText accountInput;
    private EditText passwordInput;
    private TextView rememberPasswordView;

    private RegionAdapter regionAdapter;

    private ListView regionListView;

    /**
     * Set when a login request is sent and cleared when it fails; the Enter key listener starts no
     * login while it is true.
     */
    private boolean loggingIn = false;
    /**
     * Set from handler message 1003 and passed on to MainActivity.start3 together with
     * loginRegion.
     */
    private int loginType = 0;
    private String loginRegion = "";
    /**
     * True when the page was opened with a session id and signs in without the form; a failure
     * then closes the page instead of returning to the form.
     */
    private boolean autoLogin = false;

    private String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private String[] storageAndCameraPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * This array is what requestStoragePermission asks for and what hasRequiredPermissions checks.
     */
    private String[] requiredPermissions = storagePermissions;

    private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            // Key code 23 is handled the same way as Enter.
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == 23) {
                // The key is consumed on both press and release, but login starts only on release
                // and only when no request is pending, so one press sends at most one request.
                if (event.getAction() == KeyEvent.ACTION_UP && !loggingIn) {
                    attemptLogin();
                }
                handled = true;
            }
            return handled;
        }
    };

    private AdapterView.OnItemClickListener regionItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            RegionAdapter.RegionItem item = AppUtils.getItem(regions, position);
            // A tap on the entry that is already selected (disabled) does nothing. Otherwise the
            // loop disables only the tapped position, making it the single selected entry.
            // Example: with entry 0 selected, tapping entry 2 leaves 0 and 1 enabled and 2
            // disabled.
            if ((null != item) && (!item.isDisabled())) {
                int index = 0;
                for (RegionAdapter.RegionItem regionItem : regions) {
                    regionItem.setDisabled(index == position);
                    ++index;
                }
                regionAdapter.notifyDataSetChanged();
            }

        }
    };

    @Override
    protected boolean handleCustomMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            // Closes the page when another screen asks for it.
            case 1001:
                finish();
                handled = true;
                break;
            // Consumed without any action.
            case 1002:
                handled = true;
                break;
            // arg1 carries the login type and obj the region string, and both are kept for
            // MainActivity.
            case 1003:
                loginType = msg.arg1;
                loginRegion = (String) msg.obj;
                handled = true;
                break;
            // Posted 2000 ms after initLoginForm when the splash is shown, and hides it.
            case 1004:
                ViewUtils.setVisible(this, R.id.login_start_imageview, false);
                handled = true;
                break;
            // Replaces the list with the one in obj and builds a new adapter; regionListView must
            // already be found by initViews.
            case 1005:
                regions = (List<RegionAdapter.RegionItem>) msg.obj;
                regionAdapter = new RegionAdapter(LoginActivity.this, regions);
                regionListView.setAdapter(regionAdapter);
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected boolean isFullScreen() {
        AppUtils.setStatusBarColor2(this, R.color.login_title_bg_color);
        return true;
    }

    @Override
    protected void initViews() {
        accountInput = (EditText) findViewById(R.id.login_et_account);
        passwordInput = (EditText) findViewById(R.id.login_et_password);
        rememberPasswordView = (TextView) findViewById(R.id.login_text_remember_password);
        regionListView = (ListView) findViewById(R.id.login_region_pep_listview);

        // The region switch and the region retry entry of the failure panel start hidden.
        ViewUtils.setVisible(this, R.id.login_text_region, false);

        ViewUtils.setVisible(this, R.id.login_fail_region_hint, false);
        ViewUtils.setVisible(this, R.id.login_fail_region, false);
    }

    @Override
    protected void initListeners() {
        passwordInput.setOnKeyListener(enterKeyListener);
        regionListView.setOnItemClickListener(regionItemClickListener);
    }

    private void requestStoragePermission() {
        // Uses request code 1; the first runnable continues to the form once the permission is
        // granted, and the second shows the settings dialog when it is denied.
        requestPermission(1, requiredPermissions,
                new Runnable() {
                    @Override
                    public void run() {
                        initLoginForm();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        showStoragePermissionDialog();
                    }
                });
    }

    // Asks the user to grant the storage permission in the system settings.
    private void showStoragePermissionDialog() {

        AlertDialog.Builder builder = AppUtils.newAlertDialogBuilder(this);
        builder.setTitle(R.string.permissions_dlg_title);
        builder.setMessage(R.string.permissions_dlg_storage_message);

        // The dialog cannot be cancelled, so the user must either open settings or leave the page.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Returns through onActivityResult with code 101, where the permissions are
                // checked again.
                AppSettings.openAppSettings(LoginActivity.this, 101);
            }
        });
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });

        builder.show();
    }

    @Override
    protected void initData() {
        // The logged-in flag is cleared each time this page starts, before any login is attempted.
        LoginHelper.setLoggedIn(false);
        requestStoragePermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both are reset so that a later instance does not see this page's auto-login state.
        autoLogin = false;
        CurrentPaperState.setFlagged(false);
    }

    private void initLoginForm() {
        // Runs only after the storage permission is granted, since it creates the app's
        // directories first.
        StorageUtils.ensureDir(appDir);
        StorageUtils.ensureDir(userDataDir);
        StorageUtils.ensureDir(configDir);
        StorageUtils.ensureDir(userDir);
        StorageUtils.ensureDir(logDir);
        StorageUtils.ensureDir(tempDir);
        StorageUtils.ensureDir(cacheDir);

        ApiRequests.logMessage(ApiRequests.baseUrl);
        loadServerConfig();

        String account = getUsername();
        String password = getPassword();
        int regionType = getRegion();

        if (!TextUtils.isEmpty(account)) {
            accountInput.setText(account);
            ViewUtils.moveCursorToEnd(accountInput);
        }

        // Cleared first, so a password appears only when remember-password is stored as on and a
        // password was saved.
        passwordInput.setText("");
        if (isRememberPassword()) {
            rememberPasswordView.setSelected(true);
            if (!TextUtils.isEmpty(password)) {
                passwordInput.setText(password);
                ViewUtils.moveCursorToEnd(passwordInput);
            }
        }

        selectRegion(regionType);

        Intent intent = getIntent();

        boolean hideStartImage = false;
        String sessionId = "";
        // Default role; it is replaced by the role extra whenever an intent is present.
        String role = getString(R.string.user_role_student);
        String serviceUrl = "";

        if (null != intent) {
            hideStartImage = intent.getBooleanExtra("KEY_HIDE_START_IMAGE", false);
            sessionId = intent.getStringExtra("sessionid");
            role = intent.getStringExtra("role");
            serviceUrl = intent.getStringExtra("ZZN_SERVICE_URL");
        }


        // When the splash is skipped, a set CurrentPaperState flag closes the page at once;
        // otherwise message 1004 hides the splash after 2000 ms.
        if (hideStartImage) {
            ViewUtils.setVisible(this, R.id.login_start_imageview, false);
            if (CurrentPaperState.getFlagged()) {
                finish();
            }

        } else {
            handler.sendEmptyMessageDelayed(1004, 2000L);
        }

        // Only a manual login registers for messages 1001 to 1003, after clearing earlier
        // registrations, and only while ActivityMessenger reports itself active.
        if (TextUtils.isEmpty(sessionId)) {
            ActivityMessenger amsgr = ActivityMessenger.getInstance();
            if (ActivityMessenger.isActive()) {
                amsgr.clear();
                amsgr.register(this, handler, 1001, 1002, 1003);
            }
        }

        // The flag is reset here and set again below only when a session id arrived, so
        // CurrentPaperState always mirrors autoLogin.
        autoLogin = false;
        CurrentPaperState.setFlagged(autoLogin);
        // An incoming session skips the form: it is stored with the role, an http service URL is
        // logged, and user info is requested directly, which ends in the 1004 branch of
        // onRequestSuccess.
        if (!TextUtils.isEmpty(sessionId)) {
            saveSession(sessionId);
            saveRole(role);
            if (AppUtils.isHttpUrl(serviceUrl)) {
                ApiRequests.logMessage(serviceUrl);
            }
            autoLogin = true;
            CurrentPaperState.setFlagged(autoLogin);
            ApiRequests.fetchUserInfo(this, sessionId, responseCallback);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost overlay first, in the order failure panel, region panel, other
        // region panel, and leaves the page only when none of them is visible.
        if (ViewUtils.isVisible(this, R.id.login_fail_layout)) {
            showLoginFailure(false);
        } else if (ViewUtils.isVisible(this, R.id.login_region_layout)) {
            ViewUtils.setVisible(this, R.id.login_region_layout, false);
        } else if (ViewUtils.isVisible(this, R.id.pep_login_region_layout)) {
            ViewUtils.setVisible(this, R.id.pep_login_region_layout, false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 1 is used to start MainActivity, so returning from it closes the login
            // page.
            case 1:
                finish();
                break;
            case 101:
                // Back from the app settings: go on to the form if every permission is now
                // granted, otherwise show the dialog again.
                if (hasRequiredPermissions()) {
                    initLoginForm();
                } else {
                    showStoragePermissionDialog();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // Returns whether all required permissions are granted.
    private boolean hasRequiredPermissions() {
        // Stops at the first missing permission; an empty permission list counts as granted.
        boolean granted = true;
        for (String permission : requiredPermissions) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {

                granted = false;
                break;
            }
        }

        return granted;
    }

    private void showLoginFailure(boolean show) {
        // Showing the panel also tints the status bar to the half-dimmed overlay colour and hides
        // the keyboard; hiding it restores the normal colour.
        if (show) {
            AppUtils.setStatusBarColor2(this, R.color.login_top_layout_half_bg);
            ViewUtils.setVisible(this, R.id.login_fail_layout, true);
            ViewUtils.hideKeyboard(this);
        } else {
            AppUtils.setStatusBarColor2(this, R.color.login_top_layout_bg);
            ViewUtils.setVisible(this, R.id.login_fail_layout, false);
        }
    }

    private void toggleRememberPassword() {
        boolean selected = rememberPasswordView.isSelected();
        rememberPasswordView.setSelected(!selected);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn_login:
                attemptLogin();
                break;
            case R.id.login_text_remember_password:
                toggleRememberPassword();
                break;
            case R.id.login_text_region:
                ViewUtils.setVisible(this, R.id.login_region_layout, true);
                break;
            case R.id.login_fail_username_password:
                // During auto-login there is no form to return to, so the page closes.
                if (autoLogin) {
                    finish();
                } else {
                    showLoginFailure(false);
                }
                break;
            case R.id.login_fail_region:
                if (autoLogin) {
                    finish();
                } else {
                    ViewUtils.setVisible(this, R.id.login_region_layout, true);
                    showLoginFailure(false);
                }
                break;
            // The selected region is the disabled view; these two cases keep exactly one of the
            // two disabled.
            case R.id.login_region_forclass:
                ViewUtils.setEnabled2(this, R.id.login_region_forclass, false);
                ViewUtils.setEnabled2(this, R.id.login_region_gdec, true);
                break;
            case R.id.login_region_gdec:
                ViewUtils.setEnabled2(this, R.id.login_region_forclass, true);
                ViewUtils.setEnabled2(this, R.id.login_region_gdec, false);
                break;
            // Closes whichever region panel is open; the choice made there is already held by the
            // views.
            case R.id.LoginRegionConfirm:
                if (ViewUtils.isVisible(this, R.id.login_region_layout)) {
                    ViewUtils.setVisible(this, R.id.login_region_layout, false);
                }
                if (ViewUtils.isVisible(this, R.id.pep_login_region_layout)) {
                    ViewUtils.setVisible(this, R.id.pep_login_region_layout, false);
                }
                break;
        }
    }

    @Override
    protected void onRequestSuccess(int handlerCode, ResponseBean response) {
        switch (handlerCode) {
            case 1001:
            // Both codes are handled as a login response. With no user, the flag and progress are
            // cleared and the failure panel is shown. Otherwise the first user's session and role
            // are saved with the trimmed credentials and region type, and user info is requested
            // with that session.
            case 1002: {
                List<User> users = User.parseUser(response);
                if ((null == users) || users.isEmpty()) {
                    loggingIn = false;
                    showLoginFailure(true);
                    setProgressVisible(false);
                } else {
                    String sessionId = users.get(0).session;
                    String role = users.get(0).role;
                    saveLoginInfo(accountInput.getText().toString().trim(),
                            passwordInput.getText().toString().trim(),
                            sessionId, role, getRegionType());

                    boolean remember = rememberPasswordView.isSelected();
                    setRememberPassword(remember);

                    ApiRequests.fetchUserInfo(this, sessionId, responseCallback);
                }
            }
            break;
            // A user-info response: the first entry is stored as JSON, the region login source is
            // saved, the app is marked logged in, and MainActivity starts with request code 1 and
            // the login type, region and autoLogin state.
            case 1004: {
                List<UserInfo> userInfoList = UserInfo.parseUserInfoList(response);
                if ((null == userInfoList) || userInfoList.isEmpty()) {
                    loggingIn = false;
                    showLoginFailure(true);
                    setProgressVisible(false);
                } else {
                    saveUserInfo(JsonUtils.toJsonString(userInfoList.get(0)));
                    saveRegionPep(getLoginSource());
                    LoginHelper.setLoggedIn(true);
                    MainActivity.start3(this, 1, loginType, loginRegion, autoLogin);
                }
            }
            break;
        }
    }

    @Override
    protected void onRequestFailure(int handlerCode, ResponseBean response) {
        if (null != response) {
            List<com.talverio.bean.Error> errors = com.talverio.bean.Error.parseError(response);
            if ((null != errors) && (errors.size() > 0)) {
            }
        }
        // Any failure shows the panel and clears loggingIn so a new attempt can be made.
        showLoginFailure(true);
        loggingIn = false;
    }

    // Login.
    private void attemptLogin() {
        String account = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();

        // The account is checked before the password, so only one toast shows when both are empty.
        if (TextUtils.isEmpty(account)) {
            showToast(R.string.login_empty_account);
        } else if (TextUtils.isEmpty(password)) {
            showToast(R.string.login_empty_password);
        } else {
            loggingIn = true;
            setProgressVisible(true);
            // The disabled region view picks the endpoint; only the forclass route passes the
            // login source.
            switch (getSelectedRegionView()) {
                case R.id.login_region_forclass:
                    ApiRequests.loginWithAccount(this, account, password, responseCallback, getLoginSource());
                    break;
                case R.id.login_region_gdec:
                    ApiRequests.loginGec(this, account, password, responseCallback);
                    break;
            }
        }
    }

    private void selectRegion(int regionType) {
        // Region type 2 selects gdec, and any other value selects forclass.
        if (regionType == 2) {
            ViewUtils.setEnabled2(this, R.id.login_region_gdec, false);
            ViewUtils.setEnabled2(this, R.id.login_region_forclass, true);
        } else {
            ViewUtils.setEnabled2(this, R.id.login_region_forclass, false);
            ViewUtils.setEnabled2(this, R.id.login_region_gdec, true);
        }
    }

    private int getRegionType() {
        // The inverse of selectRegion: 2 when gdec is disabled, otherwise 1. Example: after
        // selectRegion(5), forclass is disabled and gdec enabled, so this returns 1.
        return !ViewUtils.isEnabled2(this, R.id.login_region_gdec) ? 2 : 1;
    }

    private int getSelectedRegionView() {
        // Returns the first disabled view in this order, or forclass when neither is disabled.
        int[] regionViews = {R.id.login_region_forclass, R.id.login_region_gdec};
        int ret = R.id.login_region_forclass;
        for (int regionView : regionViews) {
            if (!ViewUtils.isEnabled2(this, regionView)) {
                ret = regionView;
                break;
            }
        }

        return ret;
    }

    private String getLoginSource() {
        // Starts from the stored region login source and replaces it with the selected list
        // entry's source when there is one; with no list or no selected entry the stored value is
        // kept.
        String loginSource = getRegionPep();
        if ((null != regions) && !regions.isEmpty()) {
            for (RegionAdapter.RegionItem regionItem : regions) {
                if (regionItem.isDisabled()) {
                    loginSource = regionItem.getLoginSource();
                    break;
                }
            }
        }

        return loginSource;
    }

    /**
     * Both starters set KEY_HIDE_START_IMAGE, so the page opens without the splash; this one also
     * applies the given intent flags.
     */
    public static void startWithFlags(BaseActivity activity, int flags) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("KEY_HIDE_START_IMAGE", true);
        intent.setFlags(flags);
        activity.startActivity(intent);
    }

    public static void start(BaseActivity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("KEY_HIDE_START_IMAGE", true);
        activity.startActivity(intent);
    }
}
