/*
 * Writes a byte array to one characteristic found by service and characteristic UUID strings; true
 * means only that the write was started.
 */
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;

import java.util.UUID;

/**
 * Writes one command to a characteristic. The result comes back through the gatt callback's
 * onCharacteristicWrite; a write that cannot be started goes to onWriteDataFailure.
 */
public class BLEWriteData {
    private OnBLEWriteDataListener onBLEWriteDataListener;

    public BLEWriteData(OnBLEWriteDataListener listener) {
        this.onBLEWriteDataListener = listener;
    }

    public void setOnBLEWriteDataListener(OnBLEWriteDataListener listener) {
        this.onBLEWriteDataListener = listener;
    }

    public boolean writeData(BluetoothGatt gatt, BLEGattCallback callback, String serviceUUID, String characteristicUUID, byte[] datas) {
        // Set before the write so the completion, which BLEGattCallback delivers as
        // onWriteDataSuccess, reaches this object's listener; with a null callback the result has
        // no route back here.
        if (callback != null) {
            callback.setOnBLEWriteDataListener(onBLEWriteDataListener);
        }
        // A null gatt, a missing service and a missing characteristic all end in the same
        // "characteristic not found" failure; a malformed UUID string throws
        // IllegalArgumentException instead.
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUUID));
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUUID));
        if (characteristic == null) {
            return failure("characteristic not found: " + characteristicUUID);
        }
        characteristic.setValue(datas);
        if (!gatt.writeCharacteristic(characteristic)) {
            return failure("write not started: " + characteristicUUID);
        }
        return true;
    }

    /**
     * Reports to the listener, if any, and returns false so callers can return it directly.
     */
    private boolean failure(String message) {
        if (onBLEWriteDataListener != null) {
            onBLEWriteDataListener.onWriteDataFailure(new BLEException(message));
        }
        return false;
    }
}
