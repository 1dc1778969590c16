/*
 * Checked exception with only a message, passed to listener callbacks rather than thrown.
 */
package com.midera.tqlpencomm;

/**
 * A failed Bluetooth LE step (scan, connect, write), reported to the listeners.
 */
public class BLEException extends Exception {
    public BLEException(String message) {
        super(message);
    }
}
