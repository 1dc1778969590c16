/*
 * Drives the login and main screens end to end under Robolectric, one test per job S1 to S9, using
 * the launch, login, open, waitFor and text helpers and the api object inherited from JobTest. The
 * small helpers here perform a click or dialog button and then idle the main looper, so any posted
 * work has run before the next assertion. A typical path is launch, submit, then mainFrom, which
 * takes the intent the login screen started and opens MainActivity from it. State carries between
 * launches within a test through the PREFERENCES shared preferences, the StorageUtils folders and
 * the static Images.path, so steps that depend on earlier launches must keep their order.
 */
package com.talverio.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.talverio.JobTest;
import com.talverio.R;
import com.talverio.bean.UserInfo;
import com.talverio.util.LoginHelper;
import com.talverio.util.StorageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs S1-S9: start, login and the my tab, from the launcher against the API stand-in. */
public class StartJobsTest extends JobTest {

    /**
     * Reads visibility only, so a view that is INVISIBLE or GONE both count as not shown; a
     * missing id would throw rather than return false.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs everything the click posted to the main looper, such as dialogs, toasts and
        // view updates, before the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Casts whatever dialog was shown last, so it must be called right after the click that
        // opens the wanted dialog; a DatePickerDialog qualifies because it extends AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Same idle as in click, so the dialog's listener has finished before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types account and password on the login screen and taps login. */
    private static void submit(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.login_et_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_et_password)).setText(password);
        // The fields are set directly and the button is clicked, so any validation of empty or
        // blank input happens inside the activity's click handling.
        click(login, R.id.login_btn_login);
    }

    private static MainActivity mainFrom(Activity login) {
        // The login screen starts MainActivity by an intent rather than returning it, so this
        // waits until Robolectric has recorded that intent and only then consumes it with
        // getNextStartedActivity.
        waitFor("the main screen to start", () -> shadowOf(login).peekNextStartedActivity() != null);
        return open(MainActivity.class, shadowOf(login).getNextStartedActivity()).get();
    }

    /** Starts the app with the storage permission refused, as the user answers the system's request. */
    private static LoginActivity launchRefused() {
        // The denial must be in place before launch so the activity's startup permission check
        // fails and it asks for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Robolectric records the request but never answers it, so the test delivers the denied
        // result by hand with the same request code the activity used.
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        return login;
    }

    // S1, refused: the dialog offers the app's settings, which bring the start back once granted, or exit.
    @Test
    public void refusedStoragePermissionOffersSettingsOrExit() {
        // Removing the root first means any folder found later must have been created by this
        // launch.
        StorageUtils.deleteFileOrDir(new File(StorageUtils.ROOT_DIR));
        LoginActivity login = launchRefused();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // While the permission is refused, no folders are made, which proves the start is held
        // back until the permission is granted.
        assertFalse(new File(StorageUtils.IMAGE_DIR).exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result code is RESULT_CANCELED, so the activity must re-check the permission itself
        // rather than trust the returned code for the start to resume.
        shadowOf(login).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(new File(StorageUtils.IMAGE_DIR).isDirectory());

        // A second refused launch checks the other dialog button, since the first launch has
        // already been resumed through settings.
        LoginActivity again = launchRefused();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
    }

    // S1, granted: folders made, the remembered account (and password only when remembered) filled, splash hidden after 2 s.
    @Test
    public void startMakesFoldersFillsRememberedAccountAndHidesSplash() {
        StorageUtils.deleteFileOrDir(new File(StorageUtils.ROOT_DIR));
        LoginActivity login = launch();
        for (String dir : new String[] {StorageUtils.IMAGE_DIR, StorageUtils.DOWNLOAD_DIR, StorageUtils.CONFIG_DIR,
                StorageUtils.DATA_DIR, StorageUtils.CACHE_DIR, StorageUtils.CRASH_DIR, StorageUtils.RESOURCE_DIR}) {
            // Passing dir as the message names the missing folder when the check fails.
            assertTrue(dir, new File(dir).isDirectory());
        }
        assertTrue(shown(login, R.id.login_start_imageview));
        // Advances the looper clock by two seconds, which runs the delayed task that hides the
        // splash image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shown(login, R.id.login_start_imageview));

        // The remember option is a toggle kept across launches: the first tap turns it on for the
        // teacher login, and the tap on the relaunched screen turns it off again.
        click(login, R.id.login_text_remember_password);
        submit(login, TEACHER, PASSWORD);
        mainFrom(login);
        LoginActivity remembered = launch();
        assertEquals(TEACHER, text(remembered, R.id.login_et_account));
        assertEquals(PASSWORD, text(remembered, R.id.login_et_password));

        click(remembered, R.id.login_text_remember_password);
        submit(remembered, STUDENT, PASSWORD);
        mainFrom(remembered);
        LoginActivity forgotten = launch();
        assertEquals(STUDENT, text(forgotten, R.id.login_et_account));
        // The account is filled even with remembering off, but the password field is left as an
        // empty string.
        assertEquals("", text(forgotten, R.id.login_et_password));
    }

    // S2: a platform account and a GEC account each open the main screen with their role's tabs.
    @Test
    public void loginOpensTheMainScreenForTheRole() {
        MainActivity teacher = login(TEACHER, PASSWORD);
        // The teacher's main screen loads its class list after opening, so the test waits for at
        // least one row before checking the layout.
        waitFor("the teacher's classes", () -> ((ListView) teacher.findViewById(R.id.correcting_listview)).getCount() > 0);
        assertTrue(shown(teacher, R.id.main_correcting_layout));
        assertTrue(shown(teacher, R.id.btm_arrangement_text));
        assertFalse(shown(teacher, R.id.btm_task_text));

        LoginActivity login = launch();
        // Choosing this region before submitting makes the login go to the other account source,
        // and the choice is stored in preferences as shown below.
        click(login, R.id.login_region_gdec);
        submit(login, STUDENT, PASSWORD);
        MainActivity student = mainFrom(login);
        assertTrue(shown(student, R.id.main_home_layout));
        assertTrue(shown(student, R.id.btm_task_text));
        assertFalse(shown(student, R.id.btm_correcting_text));
        // The default of 0 in getInt means a missing key fails the check instead of passing by
        // chance.
        assertEquals(2, login.getSharedPreferences("PREFERENCES", 0).getInt("KEY_REGION", 0));
    }

    // S2 rules: a wrong password shows the failure panel and lets the user retry; an empty field is refused.
    @Test
    public void wrongPasswordShowsFailurePanelAndEmptyFieldsAreRefused() {
        LoginActivity login = launch();
        submit(login, TEACHER, "654321");
        waitFor("the failure panel", () -> shown(login, R.id.login_fail_layout));
        // The progress panel must be hidden again after a failed login, and no screen may have
        // been started.
        assertFalse(shown(login, R.id.layout_progress));
        assertNull(shadowOf(login).peekNextStartedActivity());
        // Tapping the failure text hides the panel and leaves the form usable, unlike the session
        // case in S3, where the same tap closes the app.
        click(login, R.id.login_fail_username_password);
        assertFalse(shown(login, R.id.login_fail_layout));

        submit(login, "", PASSWORD);
        assertEquals(login.getString(R.string.login_empty_account), ShadowToast.getTextOfLatestToast());
        // A single space counts as empty, so the password is checked after trimming.
        submit(login, TEACHER, " ");
        assertEquals(login.getString(R.string.login_empty_password), ShadowToast.getTextOfLatestToast());
        // Refused input never shows the progress panel, because no request is sent.
        assertFalse(shown(login, R.id.layout_progress));

        // The same screen still logs in after the failures, so neither the panel nor the toasts
        // leave it stuck.
        submit(login, TEACHER, PASSWORD);
        assertNotNull(mainFrom(login));
    }

    // S3: a host launcher hands over a session; the main screen opens in session mode without sign-out
    // and version rows; with a session the server refuses, the failure panel closes the app.
    @Test
    public void hostLauncherSessionOpensSessionMode() {
        // The session comes from the api object for the student account, and the role extra
        // travels with it as the host would send it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("sessionid", api.session(STUDENT)).putExtra("role", "学生");
        LoginActivity login = open(LoginActivity.class, intent).get();
        MainActivity main = mainFrom(login);
        assertTrue(main.getIntent().getBooleanExtra("KEY_STR_SESSION_MODE", false));
        assertEquals("李明", text(main, R.id.user_info_name));
        assertFalse(shown(main, R.id.user_info_signout_layout));
        assertFalse(shown(main, R.id.user_info_version_layout));

        // The intent is reused and only the session extra is replaced, so the role stays the same
        // and the server refusing the session is the only change.
        LoginActivity refused = open(LoginActivity.class, intent.putExtra("sessionid", "expired")).get();
        waitFor("the failure panel", () -> shown(refused, R.id.login_fail_layout));
        click(refused, R.id.login_fail_username_password);
        assertTrue(refused.isFinishing());
    }

    // S4: the check asks the API for the newest version: a newer one shows "new" after login and after
    // the my tab's check; once the server's version equals the installed one, the check shows the latest.
    @Test
    public void versionCheckAsksTheServer() {
        LoginActivity login = launch();
        // Reads the private loginType field by reflection and waits until it equals 2, so the
        // version answer has arrived before the login starts.
        waitFor("the version answer", () -> ReflectionHelpers.<Integer>getField(login, "loginType") == 2);
        submit(login, TEACHER, PASSWORD);
        MainActivity main = mainFrom(login);
        click(main, R.id.btm_my_text);
        assertEquals(main.getString(R.string.user_info_version_current) + " 1.0", text(main, R.id.user_info_current_version));
        assertEquals(main.getString(R.string.user_info_version_new), text(main, R.id.user_info_version));
        // Changes the version_code property on the api's version object, so the next check from
        // the my tab reads the new value.
        api.appVersion().addProperty("version_code", 1);
        click(main, R.id.user_info_version_layout);
        waitFor("the latest version", () -> main.getString(R.string.user_info_version_normal).equals(text(main, R.id.user_info_version)));
        api.appVersion().addProperty("version_code", 3);
        click(main, R.id.user_info_version_layout);
        waitFor("the new version", () -> main.getString(R.string.user_info_version_new).equals(text(main, R.id.user_info_version)));
        // Neither answer of the version check closes the main screen.
        assertFalse(main.isFinishing());
    }

    // S5: the my tab shows the profile stored at login.
    @Test
    public void profileShowsTheStoredUserInfo() {
        MainActivity main = login(TEACHER, PASSWORD);
        click(main, R.id.btm_my_text);
        assertEquals("王老师", text(main, R.id.user_info_name));
        assertEquals(TEACHER, text(main, R.id.user_info_loginname));
        assertEquals("教师", text(main, R.id.user_info_role));
        assertEquals("实验小学", text(main, R.id.user_info_school));
        assertEquals("女", text(main, R.id.user_info_male_text));
        assertEquals("1985-06-01", text(main, R.id.user_info_birthday_text));
        assertEquals("三年级", text(main, R.id.user_info_grade_text));
    }

    // S6: gender (column 2) and birthday (column 4) change on the server, each leaving the other, and show;
    // the date sent reads back in a later login and in the app's date picker.
    @Test
    public void genderAndBirthdayChangeAndShow() {
        MainActivity main = login(TEACHER, PASSWORD);
        click(main, R.id.btm_my_text);
        // The gender dialog is a single-choice list; clicking item 0 selects the first option, and
        // the positive button sends it.
        click(main, R.id.user_info_male_layout);
        AlertDialog genders = dialog();
        genders.getListView().performItemClick(null, 0, 0);
        press(genders, DialogInterface.BUTTON_POSITIVE);
        // The text updates only after the server answers, hence the wait rather than a direct
        // assertion.
        waitFor("the new gender", () -> text(main, R.id.user_info_male_text).equals("男"));

        click(main, R.id.user_info_birthday_layout);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        assertEquals(1985, shadowOf(picker).getYear());
        // DatePicker months are zero-based, so month 2 here is shown as 03 in the birthday text
        // and read back as 2 by getMonthOfYear.
        picker.updateDate(2001, 2, 5);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        waitFor("the new birthday", () -> text(main, R.id.user_info_birthday_text).equals("2001-03-05"));
        // The gender set earlier survives the birthday change, since each update sends only its
        // own field.
        assertEquals("男", text(main, R.id.user_info_male_text));

        // A fresh login reads the profile from the server again, which proves both changes were
        // stored there and not only on screen.
        MainActivity again = login(TEACHER, PASSWORD);
        assertEquals("男", text(again, R.id.user_info_male_text));
        assertEquals("2001-03-05", text(again, R.id.user_info_birthday_text));
        assertEquals("王老师", text(again, R.id.user_info_name));
        // Reopening the picker checks that it starts from the stored birthday rather than a
        // default date.
        click(again, R.id.user_info_birthday_layout);
        DatePickerDialog reopened = (DatePickerDialog) dialog();
        assertEquals(2001, shadowOf(reopened).getYear());
        assertEquals(2, shadowOf(reopened).getMonthOfYear());
        assertEquals(5, shadowOf(reopened).getDayOfMonth());
    }

    /** The device's images as MediaStore lists them to the image picker. */
    public static class Images extends ContentProvider {
        /**
         * Shared by every query this provider answers; each test must set it before the picker
         * lists images.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor uses the caller's projection and fills its single row with the path
            // alone.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Creates any missing parent folders first, then replaces the file's contents with the
     * string's bytes in the platform's default charset.
     */
    private static File write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    // S7: an image picked, cropped by the system cropper, uploaded to object storage and set as avatar (column 16).
    @Test
    public void avatarIsPickedCroppedUploadedAndSet() throws Exception {
        // Writes a small file in the external DCIM folder and hands its path to the provider, so
        // the picker has exactly one image to offer.
        Images.path = write(new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg"), "photo").getPath();
        // Registering under the MediaStore authority makes the picker's media queries reach Images
        // instead of the platform's media store.
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
        MainActivity main = login(TEACHER, PASSWORD);
        click(main, R.id.btm_my_text);
        click(main, R.id.user_info_avatar);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        Activity picker = open(me.nereo.multi_image_selector.MultiImageSelectorActivity.class, pick.intent).get();
        // The grid is reached by position, as the second child of the picker's root view, not by
        // an id.
        ViewGroup pickerRoot = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((GridView) pickerRoot.getChildAt(1)).performItemClick(null, 1, 1);
        // The picker runs as a separate activity, so its result code and intent are passed to the
        // main screen by hand, as the system would return them.
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No cropper runs under the test, so the test writes the output file at the URI the crop
        // intent named and then reports success.
        File cropped = write(new File(output.getPath()), "cropped photo");
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        com.talverio.widget.CircleNetworkImage avatarView = main.findViewById(R.id.user_info_avatar);
        // Waits until the avatar view shows a URL on the object storage host, which happens only
        // after the upload and the profile update finish.
        waitFor("the avatar saved", () -> avatarView.getImageURL().startsWith("http://talverio.oss.example/"));

        MainActivity again = login(TEACHER, PASSWORD);
        // The avatar is read back from the profile stored in preferences by the new login, not
        // from the view.
        String avatar = UserInfo.parseUserInfo(again.getSharedPreferences("PREFERENCES", 0).getString("KEY_USERINFO", "")).avatar;
        assertTrue(avatar, avatar.startsWith("http://talverio.oss.example/"));
        // Downloads the uploaded image and compares its bytes with the cropped file, so the
        // uploaded content must be the cropped one and not the original photo.
        try (InputStream in = new URL(avatar).openStream()) {
            assertArrayEquals(Files.readAllBytes(cropped.toPath()), in.readAllBytes());
        }
    }

    // S8: clear cache, rate, sign out back to the login screen, back twice to exit.
    @Test
    public void clearCacheRateSignOutAndExit() throws Exception {
        MainActivity main = login(TEACHER, PASSWORD);
        click(main, R.id.btm_my_text);
        // One file in a numbered subfolder of the data folder and one in the cache folder;
        // clearing must remove both.
        File userFile = write(new File(StorageUtils.DATA_DIR + "/1", "old.jpg"), "old");
        File cached = write(new File(StorageUtils.CACHE_DIR, "old.jpg"), "old");
        click(main, R.id.user_info_clear_layout);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the cache cleared", () -> !shown(main, R.id.layout_progress));
        assertFalse(userFile.exists());
        assertFalse(cached.exists());
        // Clearing removes what is inside the cache folder but keeps the folder itself.
        assertTrue(new File(StorageUtils.CACHE_DIR).isDirectory());

        click(main, R.id.user_info_rating_layout);
        assertEquals("market://details?id=com.talverio", shadowOf(main).getNextStartedActivity().getDataString());

        // The first back press only shows the exit hint; a second press after it finishes the
        // screen.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.exit_app_hint), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // A fresh login is needed because the previous main screen has been finished.
        MainActivity again = login(TEACHER, PASSWORD);
        click(again, R.id.btm_my_text);
        click(again, R.id.user_info_signout_layout);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = open(LoginActivity.class, next).get();
        // A login screen opened after sign-out skips the splash image and reports no logged-in
        // user.
        assertFalse(shown(login, R.id.login_start_imageview));
        assertFalse(LoginHelper.getLoggedIn());
    }

    // S9: the volume keys page the task list and the my page once logged in, and are left alone before.
    @Test
    public void volumeKeysPageWhenLoggedIn() {
        LoginActivity login = launch();
        // Before login, volume down is not consumed by the login screen, so onKeyDown returns
        // false.
        assertFalse(volumeDown(login));
        submit(login, STUDENT, PASSWORD);
        MainActivity main = mainFrom(login);
        // The hint page has to be confirmed first, since the task list lies behind it.
        click(main, R.id.hint_page_confirm_btn);
        ListView tasks = main.findViewById(R.id.task_listview);
        waitFor("the tasks", () -> tasks.getCount() > 0);
        assertTrue(volumeDown(main));
        // After one press the list has moved past its first row.
        assertTrue(tasks.getFirstVisiblePosition() > 0);

        click(main, R.id.btm_my_text);
        assertTrue(volumeDown(main));
        // On the my tab the same key scrolls the profile page instead of the list.
        assertTrue(((ScrollView) main.findViewById(R.id.user_info_scrollview)).getScrollY() > 0);
    }

    private static boolean volumeDown(Activity a) {
        // Calls onKeyDown directly with a matching down event and keeps its return value, which
        // tells whether the screen consumed the key.
        boolean handled = a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Advances the clock by one second so any animated scroll started by the key finishes
        // before positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return handled;
    }
}
