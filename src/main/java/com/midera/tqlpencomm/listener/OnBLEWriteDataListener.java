/*
 * Write outcomes: BLEGattCallback reports every finished write to onWriteDataSuccess, and
 * BLEWriteData reports writes that never started to onWriteDataFailure.
 */
package com.midera.tqlpencomm.listener;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.midera.tqlpencomm.BLEException;

public interface OnBLEWriteDataListener {
    /**
     * Called for every completed write; status is the GATT status of that write.
     */
    void onWriteDataSuccess(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onWriteDataFailure(BLEException exception);
}
