/*
 * Fixed build-mode switches: each method returns a constant, so callers always see debug and test
 * off and release on.
 */
package com.talverio.util;

/**
 * 功能开关配置
 */
public class FeatureFlags {

    /**
     * 是调试版本
     */
    public static boolean isDebugMode() {
        return false;
    }

    /**
     * 是发布版本
     */
    public static boolean isReleaseBuild() {
        return true;
    }

    /**
     * 是测试版本
     */
    public static boolean isTestMode() {
        return false;
    }
}
