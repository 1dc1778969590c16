/*
 * Keeps one GATT link and its callback per pen address, so connection state and teardown can be
 * looked up by address. Every method locks the pool, so the two maps change together and a lookup
 * never sees one entry without the other.
 */
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;

import java.util.HashMap;
import java.util.Map;

/**
 * The open GATT links and their callbacks, by pen address.
 */
public class BLEBluetoothGattPool {
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private final Map<String, BLEGattCallback> callbacks = new HashMap<>();

    /**
     * False for an address never stored or already removed, and for a stored link whose callback
     * last saw a disconnect.
     */
    public synchronized boolean isConnect(String mac) {
        BLEGattCallback callback = callbacks.get(mac);
        return callback != null && callback.isConnected();
    }

    public synchronized BLEGattCallback getBluetoothGattCallback(String mac) {
        return callbacks.get(mac);
    }

    public synchronized BluetoothGatt getBluetoothGatt(String mac) {
        return gatts.get(mac);
    }

    public synchronized void setBluetoothGatt(String mac, BluetoothGatt gatt, BLEGattCallback callback) {
        gatts.put(mac, gatt);
        callbacks.put(mac, callback);
    }

    /**
     * Drops the link from the pool first, so a disconnect callback that arrives during
     * disconnect() finds nothing left to close.
     */
    public synchronized void disconnectGatt(String mac) {
        callbacks.remove(mac);
        BluetoothGatt gatt = gatts.remove(mac);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }
}
