/*
 * Receives characteristic notifications forwarded by BLEGattCallback.onCharacteristicChanged, one
 * call per notification.
 */
package com.midera.tqlpencomm.listener;

import android.bluetooth.BluetoothGattCharacteristic;

public interface OnBLEReceiveDataListener {
    /**
     * A notification from the pen; the bytes are the characteristic's value.
     */
    void onReceiveData(BluetoothGattCharacteristic characteristic);
}
