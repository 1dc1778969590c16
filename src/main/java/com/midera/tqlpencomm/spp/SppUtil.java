/*
 * Pairs with the pen through BluetoothDevice; each method passes on the platform's boolean result.
 * autoBond sends the PIN as the string's bytes in the platform default charset.
 */
package com.midera.tqlpencomm.spp;

import android.bluetooth.BluetoothDevice;

/**
 * Classic Bluetooth pairing with the pen, used before the serial-port (SPP) offline download.
 */
public class SppUtil {
    /**
     * Sets the PIN that answers the pen's pairing request.
     */
    public static boolean autoBond(Class<?> btClass, BluetoothDevice device, String pin) throws Exception {
        return device.setPin(pin.getBytes());
    }

    public static boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        return device.createBond();
    }
}
