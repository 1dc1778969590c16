/*
 * Starts a direct GATT connection to one pen; the outcome arrives later at the given callback, not
 * as the return value.
 */
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class BLEConnect {
    /**
     * Opens a GATT link to the pen at this address. Returns null when there is no adapter or the
     * address is not a valid upper-case MAC.
     */
    public BluetoothGatt connect(Context context, String mac, BLEGattCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return null;
        }
        // autoConnect false tries once right away; the returned gatt can then be stored with its
        // callback in BLEBluetoothGattPool.
        return adapter.getRemoteDevice(mac).connectGatt(context, false, callback);
    }
}
