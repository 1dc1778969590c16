/*
 * Enables notifications for one characteristic so the pen's data later reaches
 * BLEGattCallback.onCharacteristicChanged; the descriptor write finishes asynchronously at
 * onDescriptorWrite.
 */
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class BLEWriteDescriptor {
    /**
     * Turns on notifications of one characteristic: locally, and on the pen through its
     * configuration descriptor. False when either cannot be started.
     */
    public boolean writeDescriptor(BluetoothGatt gatt, String serviceUUID, String characteristicUUID, String descriptorUUID) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUUID));
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUUID));
        // The local switch comes first; without it the platform does not pass incoming
        // notifications to the callback even after the pen starts sending them.
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUUID));
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // True only means the write was queued; a null gatt or a missing service, characteristic
        // or descriptor gives false.
        return gatt.writeDescriptor(descriptor);
    }
}
