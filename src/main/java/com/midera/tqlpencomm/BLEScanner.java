/*
 * Runs one Bluetooth LE scan at a time with a stop timer on the main looper: startScan stops any
 * earlier scan and timer, then posts stopRunnable after timeout and starts scanning with the
 * shared scanCallback. Each result records the device address in foundAddresses and goes to the
 * listener with its RSSI and raw advertisement bytes. bCanConnect later answers from that set.
 */
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Bluetooth LE scan that stops by itself after the timeout. Results and failures go to the
 * listener on the thread the system reports them on.
 */
public class BLEScanner {
    /**
     * Milliseconds, as handed to Handler.postDelayed; a new value applies from the next startScan.
     */
    private int timeout;
    private OnBLEScanListener onBLEScanListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Addresses seen by any scan so far.
     */
    private final Set<String> foundAddresses = new HashSet<>();

    public interface OnBLEScanListener {
        void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onScanFailed(BLEException exception);
    }

    public BLEScanner(int timeout, OnBLEScanListener listener) {
        this.timeout = timeout;
        this.onBLEScanListener = listener;
    }

    public void setOnBLEScanListener(OnBLEScanListener listener) {
        this.onBLEScanListener = listener;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void startScan() {
        // Stopping first cancels the pending timer, so a second call restarts the timeout instead
        // of leaving an earlier timer to cut the new scan short.
        stopScan();
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            // There is no scanner when there is no adapter or Bluetooth is turned off; the failure
            // is reported and no timer is posted.
            if (onBLEScanListener != null) {
                onBLEScanListener.onScanFailed(new BLEException("Bluetooth LE scanner not available"));
            }
            return;
        }
        handler.postDelayed(stopRunnable, timeout);
        scanner.startScan(scanCallback);
    }

    public void stopScan() {
        handler.removeCallbacks(stopRunnable);
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * True when a scan has seen the pen with this address.
     */
    public boolean bCanConnect(String mac) {
        // The set is never cleared here, so an address seen by any earlier scan still counts even
        // if the pen is now out of range.
        return foundAddresses.contains(mac);
    }

    private static BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            foundAddresses.add(device.getAddress());
            ScanRecord record = result.getScanRecord();
            if (onBLEScanListener != null) {
                // A result with no scan record passes null bytes to the listener.
                onBLEScanListener.onScanResult(device, result.getRssi(), record == null ? null : record.getBytes());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (onBLEScanListener != null) {
                onBLEScanListener.onScanFailed(new BLEException("scan failed: " + errorCode));
            }
        }
    };
}
