/*
 * Lists nearby BLE pen devices found by scanning and returns the chosen device's address and name
 * to the calling activity. initOthers checks for BLE support, asks to turn Bluetooth on when
 * needed (request 100), then requests location permission; only a grant leads to initPenAndScan,
 * which obtains the PenCommAgent and starts FindAllDevices, whose results are posted to the UI
 * thread into deviceAdapter. If the helper reports a connected pen, a connected-device panel is
 * shown, and that panel's visibility later serves as the "already connected" flag for selection,
 * disconnect and back handling. Scanning stops and the list empties on pause and restarts on
 * resume once the agent exists; a refresh stops, clears and re-arms the scan through handler
 * message 1001 after 200 ms.
 */
package com.talverio.view;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.BLEScanner;
import com.midera.tqlpencomm.PenCommAgent;
import com.talverio.R;
import com.talverio.adapter.BluetoothDeviceAdapter;
import com.talverio.bean.ResponseBean;
import com.talverio.util.AppSettings;
import com.talverio.util.ViewUtils;
import com.talverio.util.AppUtils;

public class SelectBLEDeviceActivity extends BaseActivity {

    private static final String TAG = SelectBLEDeviceActivity.class.getSimpleName();
    private ListView deviceListView;
    private BluetoothDeviceAdapter deviceAdapter;

    private boolean scanning;
    /**
     * 需要申请的权限
     **/
    private String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    /**
     * Refers to the same array as permissions, so the initial request and the re-check after
     * returning from app settings (request 101) test the same set.
     */
    private String[] permissionsToRequest = permissions;
    /**
     * Stays null until initPenAndScan runs, so setScanning, disconnectDevice and onResume do
     * nothing before the permission is granted.
     */
    private PenCommAgent penCommAgent;


    /**
     * Reports whether the message was consumed; only 1001, posted by resetScanning with a 200 ms
     * delay, is handled here, and it restarts the scan, while every other code returns false.
     */
    @Override
    protected boolean handleCustomMessage(Message msg) {
        boolean result = true;
        switch (msg.what) {
            case 1001:
                setScanning(true);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_select_device);
    }

    @Override
    protected boolean isFullScreen() {
        AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
        return true;
    }

    @Override
    protected void initData() {
        deviceListView = (ListView) findViewById(R.id.ble_device_listview);
    }

    @Override
    protected void initListeners() {
        deviceListView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void initOthers() {
        if (!hasBluetoothLe()) {
            Toast.makeText(this, "BLE is not supported", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (isBluetoothEnabled()) {
            requestLocationPermission();
        } else {
            // The user's answer arrives in onActivityResult under request code 100, which either
            // continues to the permission request or finishes.
            Intent requestBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(requestBluetooth, 100);
        }
        titleMainText.setText(R.string.ble_device_title);
        titleLeftText.setVisibility(View.VISIBLE);
        titleRightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.student_answer_icon_refresh, 0);
        titleRightText.setVisibility(View.VISIBLE);
        ViewUtils.setVisible(this, R.id.title_layout, true);
        // Scan callbacks added in setScanning write into this adapter.
        deviceAdapter = new BluetoothDeviceAdapter(this);
        deviceListView.setAdapter(deviceAdapter);
        //check bluetooth connect
        if (getHelper().isConnected()) {
            String address = getHelper().getConnectedAddress();
            if (!TextUtils.isEmpty(address)) {
                ViewUtils.setText2(this, R.id.device_address, address);
                ViewUtils.setTextRes(this, R.id.device_status, R.string.ble_device_connected);
                int color = getResources().getColor(R.color.device_select_list_selected_text);
                ViewUtils.setTextColor2(this, R.id.device_name, color);
                ViewUtils.setTextColor2(this, R.id.device_address, color);
                ViewUtils.setTextColor2(this, R.id.device_status, color);
                ViewUtils.setVisible(this, R.id.device_disconnect, true);
                ViewUtils.setVisible(this, R.id.ble_device_connected_layout, true);
            }
        }
    }

    /**
     * 申请定位权限,通过后初始化点读笔,被拒绝则弹出提示
     */
    private void requestLocationPermission() {
        // Uses request code 1: the first Runnable runs on grant and starts the scan, the second
        // runs on denial and shows the settings dialog.
        requestPermission(1, permissionsToRequest,
                new Runnable() {
                    @Override
                    public void run() {
                        initPenAndScan();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showPermissionDialog();
                    }
                });
    }

    /**
     * Not cancelable, so the user must either open app settings (result comes back as 101, where
     * permissions are checked again) or exit the activity.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = AppUtils.newAlertDialogBuilder(this);
        builder.setTitle(R.string.permissions_dlg_title);
        builder.setMessage(R.string.permissions_dlg_ble_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppSettings.openAppSettings(SelectBLEDeviceActivity.this, 101);
            }
        });
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.show();
    }

    /**
     * 初始化点读笔并开始扫描
     **/
    private void initPenAndScan() {
        // Uses the application context; init must run before setScanning starts FindAllDevices.
        penCommAgent = PenCommAgent.GetInstance(getApplication());
        if (penCommAgent != null) {
            Log.e(TAG, "select devices resume");
            penCommAgent.init();
            // A failure to start the scan is logged and swallowed, leaving the activity open with
            // an empty list.
            try {
                setScanning(true);
            } catch (Exception e) {
                Log.i(TAG, "onResume scan----" + e.toString());
            }
        }
    }


    /**
     * 选择设备并返回
     *
     * @param position 列表位置
     */
    private void selectDevice(int position) {
        // A null device returns early, before the scan is stopped.
        BluetoothDevice device = deviceAdapter.getDevice(position);
        Log.d(TAG, "onListItemClick device " + device);
        if (device == null) return;
        try {
            // Scanning stops before the result is returned, so no more callbacks reach the adapter
            // after selection.
            penCommAgent.stopFindAllDevices();
            // 出现已连接蓝牙,先断开连接
            if (ViewUtils.isVisible(this, R.id.ble_device_connected_layout)) {
                disconnectDevice();
            }
            returnSelectedDevice(device.getAddress(), device.getName());
        } catch (Exception e) {
            Log.i(TAG, "---scan finish---" + e.toString());
        }
    }

    /**
     * Registered in initListeners; a tap selects the device at that list position and ends the
     * activity.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectDevice(position);
        }
    };

    @Override
    protected void onRequestSuccess(int requestFlag, ResponseBean responseBean) {

    }

    @Override
    protected void onRequestFailure(int requestFlag, ResponseBean responseBean) {

    }

    /**
     * --------Activity声明周期----------
     */

    @Override
    protected void onResume() {
        super.onResume();
        // This rescans on every return to the foreground, but only after initPenAndScan has
        // run once.
        if (isBluetoothEnabled() && penCommAgent != null) {
            Log.e(TAG, "select devices resume");
            penCommAgent.init();
            try {
                setScanning(true);
            } catch (Exception e) {
                Log.i(TAG, "onResume scan----" + e.toString());
            }
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "on pause start");
        super.onPause();
        // Scanning stops and any listed devices are removed on pause, so the list restarts empty
        // when onResume scans again.
        setScanning(false);
        if (deviceAdapter != null && !deviceAdapter.isEmpty()) {
            deviceAdapter.clear();
            deviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 is the Bluetooth-enable request and 101 the return from app settings; each
        // re-checks the actual state rather than trusting resultCode.
        switch (requestCode) {
            case 100:
                if (isBluetoothEnabled())
                    requestLocationPermission();
                else
                    finish();
                break;
            case 101:
                if (hasPermissions(permissionsToRequest))
                    initPenAndScan();
                else
                    showPermissionDialog();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With the connected panel visible the default back behaviour runs; otherwise the caller
        // gets RESULT_OK with an Intent that carries no device extras.
        if (ViewUtils.isVisible(this, R.id.ble_device_connected_layout)) {
            super.onBackPressed();
        } else {
            setResult(RESULT_OK, new Intent());
            finish();
        }
        super.onBackPressed();
    }

    /**
     * --------Override部分结束----------
     **/

    public void onClick(View view) {
        // Back mirrors the hardware key, refresh restarts scanning, and disconnect drops the
        // current pen and then rescans.
        switch (view.getId()) {
            case R.id.title_left_text:
                onBackPressed();
                break;
            case R.id.title_right_text:
                resetScanning();
                break;
            case R.id.device_disconnect:
                disconnectDevice();
                resetScanning();
                break;
        }
    }

    /**
     * The address is stored as a String under BluetoothDevice.EXTRA_DEVICE, not as a
     * BluetoothDevice object, and the name may be null if the device reports none.
     */
    private void returnSelectedDevice(String address, String name) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, address);
        returnIntent.putExtra(BluetoothDevice.EXTRA_NAME, name);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * 断开链接
     */
    private void disconnectDevice() {
        if (penCommAgent != null) {
            // The address is read back from the panel's text view, so nothing is disconnected
            // unless initOthers filled it in; hiding the panel afterwards makes later visibility
            // checks treat the pen as disconnected.
            String address = ViewUtils.getText2(this, R.id.device_address);
            if (!TextUtils.isEmpty(address)) {
                getHelper().disconnect(address);
                ViewUtils.setVisible(this, R.id.ble_device_connected_layout, false);
            }
        }
    }

    /**
     * 重置扫描
     */
    private void resetScanning() {
        setScanning(false);
        if (deviceAdapter != null && !deviceAdapter.isEmpty()) {
            deviceAdapter.clear();
            deviceAdapter.notifyDataSetChanged();
        }
        // The restart goes through the handler: message 1001 reaches handleCustomMessage after 200
        // ms, which calls setScanning(true).
        handler.sendEmptyMessageDelayed(1001, 200);
    }

    //TIPS:扫描回调不在主线程,需切回主线程更新列表
    private void setScanning(boolean enable) {
        // Does nothing while penCommAgent is null; each enable registers a new listener, and each
        // result is added to the adapter tagged "SP_BLE" and the list refreshed on the UI thread,
        // while scan failures are ignored.
        if (penCommAgent != null) {
            if (enable) {
                penCommAgent.FindAllDevices(new BLEScanner.OnBLEScanListener() {
                    @Override
                    public void onScanResult(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deviceAdapter.addDevice(device, "SP_BLE");
                                Log.e(TAG, "devices is " + device.getAddress());
                                deviceAdapter.notifyDataSetChanged();// update listview
                            }
                        });
                    }

                    @Override
                    public void onScanFailed(BLEException exception) {

                    }
                });
                this.scanning = true;
            } else {
                this.scanning = false;
                penCommAgent.stopFindAllDevices();
            }
        }
    }

    /**
     * The chosen address and name come back through the given activity's onActivityResult under
     * requestCode.
     */
    public static void start(BaseActivity context, int requestCode) {
        Intent intent = new Intent(context, SelectBLEDeviceActivity.class);
        context.startActivityForResult(intent, requestCode);

    }
}
