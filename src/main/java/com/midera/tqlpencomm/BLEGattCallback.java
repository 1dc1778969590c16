/*
 * Turns the platform's GATT events for one pen into calls on four optional listeners, each set
 * separately and null until set. Connection changes also update connectionState, which isConnected
 * reads and BLEBluetoothGattPool.isConnect relies on. Events with no listener set are dropped, but
 * connection state is still recorded.
 */
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.midera.tqlpencomm.listener.OnBLEConnectListener;
import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;

/**
 * One pen's GATT callback: hands each event to the listener set for it and remembers whether the
 * link is up.
 */
public class BLEGattCallback extends BluetoothGattCallback {
    private OnBLEConnectListener onBLEConnectListener;
    private OnBLEReceiveDataListener onBLEReceiveDataListener;
    private OnBLEWriteDataListener onBLEWriteDataListener;
    private OnBLEWriteDescriptorListener onBLEWriteDescriptorListener;
    /**
     * Starts disconnected, so isConnected is false until the first successful connection event.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    public void setOnBLEConnectListener(OnBLEConnectListener listener) {
        this.onBLEConnectListener = listener;
    }

    public void setOnBLEReceiveDataListener(OnBLEReceiveDataListener listener) {
        this.onBLEReceiveDataListener = listener;
    }

    public void setOnBLEWriteDataListener(OnBLEWriteDataListener listener) {
        this.onBLEWriteDataListener = listener;
    }

    public void setOnBLEWriteDescriptorListener(OnBLEWriteDescriptorListener listener) {
        this.onBLEWriteDescriptorListener = listener;
    }

    public boolean isConnected() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Both conditions are needed: a non-success status with STATE_CONNECTED still counts as a
        // failure, and so does GATT_SUCCESS with STATE_DISCONNECTED, which reaches
        // onConnectFailure with the message "connection state 0, status 0".
        boolean connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
        connectionState = connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
        // State is recorded before this check so isConnected stays correct even with no listener.
        if (onBLEConnectListener == null) {
            return;
        }
        if (connected) {
            onBLEConnectListener.onConnectSuccess(gatt, status, newState);
        } else {
            onBLEConnectListener.onConnectFailure(gatt, new BLEException("connection state " + newState + ", status " + status), status);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery is dropped here and reaches no listener.
        if (status == BluetoothGatt.GATT_SUCCESS && onBLEConnectListener != null) {
            onBLEConnectListener.onServicesDiscovered(gatt, status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (onBLEReceiveDataListener != null) {
            onBLEReceiveDataListener.onReceiveData(characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Called for every finished write, including failed ones; the status passed on is the only
        // sign of failure.
        if (onBLEWriteDataListener != null) {
            onBLEWriteDataListener.onWriteDataSuccess(gatt, characteristic, status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // As with writes, every status reaches onWriteDescriptorSuccess, and this class never
        // calls onWriteDescriptorFailure.
        if (onBLEWriteDescriptorListener != null) {
            onBLEWriteDescriptorListener.onWriteDescriptorSuccess(gatt, descriptor, status);
        }
    }
}
