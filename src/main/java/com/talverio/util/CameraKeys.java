/*
 * Holds one fixed camera key string and tests whether a given key differs from it.
 */
package com.talverio.util;

public class CameraKeys {
    public static boolean isNotCameraKey(String key) {
        return !getCameraKey().equals(key);
    }

    public static String getCameraKey() {
        return "KEY_CAMERA_DTK";
    }
}
