/*
 * Connection events from BLEGattCallback: success only for GATT_SUCCESS with the connected state,
 * every other change as a failure, and discovery only on success.
 */
package com.midera.tqlpencomm.listener;

import android.bluetooth.BluetoothGatt;

import com.midera.tqlpencomm.BLEException;

public interface OnBLEConnectListener {
    void onConnectSuccess(BluetoothGatt gatt, int status, int newState);

    void onConnectFailure(BluetoothGatt gatt, BLEException exception, int status);

    void onServicesDiscovered(BluetoothGatt gatt, int status);
}
