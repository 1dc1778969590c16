/*
 * Descriptor-write outcomes; BLEGattCallback calls onWriteDescriptorSuccess for every finished
 * write with its status, failed writes included.
 */
package com.midera.tqlpencomm.listener;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.midera.tqlpencomm.BLEException;

public interface OnBLEWriteDescriptorListener {
    void onWriteDescriptorSuccess(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onWriteDescriptorFailure(BLEException exception);
}
