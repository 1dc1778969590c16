/*
 * Callback interface for pen events: connection, pen down and up, live and offline dots, offline
 * download progress, and each pen setting read back or confirmed. The empty defaults let an
 * implementation override only the events it uses. Because strokes arrive off the main thread, an
 * implementation that updates views has to post that work to the main thread itself.
 */
package com.midera.tqlpencomm.listener;

import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.PenStatus;

/**
 * What PenCommAgent reports about the pen. Live strokes and offline strokes arrive on
 * PenCommAgent's own threads, not on the main thread. Every method does nothing unless the
 * listener overrides it.
 */
public interface TQLPenSignal {
    default void onConnected() {}

    default void onDisconnected() {}

    /**
     * true when the pen tip goes down, false when it is lifted.
     */
    default void onUpDown(boolean isDown) {}

    default void onReceiveDot(Dot dot) {}

    default void onReceiveOfflineStrokes(Dot dot) {}

    /**
     * 0 when a command write succeeded, else an error code for that command.
     */
    default void onWriteCmdResult(int code) {}

    default void onOfflineDataListCmdResult(boolean isSuccess) {}

    default void onDownOfflineDataCmdResult(boolean isSuccess) {}

    default void onDownloadOfflineProgress(int percent) {}

    default void onReceiveOfflineProgress(int percent) {}

    default void onOfflineDataList(int offlineNotes) {}

    default void onStartOfflineDownload(boolean isSuccess) {}

    default void onFinishedOfflineDownload(boolean isSuccess) {}

    default void onPenConfirmRecOfflineDataResponse(boolean isSuccess) {}

    default void onPenDeleteOfflineDataResponse(boolean isSuccess) {}

    default void onReceivePenName(String penName) {}

    default void onPenNameSetupResponse(boolean isSuccess) {}

    default void onReceivePenMac(String penMac) {}

    default void onReceivePenBtFirmware(String firmVersion) {}

    /**
     * Java bytes are signed, so a value above 127 arrives negative: 200 arrives as -56, and
     * battery & 0xFF gives back 200. The same holds for the other byte values here.
     */
    default void onReceivePenBattery(byte battery, Boolean isCharging) {}

    default void onReceivePenTime(long penTime) {}

    default void onPenTimetickSetupResponse(boolean isSuccess) {}

    default void onReceivePenAutoOffTime(byte autoOffTime) {}

    default void onPenAutoShutdownSetUpResponse(boolean isSuccess) {}

    default void onPenFactoryResetSetUpResponse(boolean isSuccess) {}

    default void onReceivePenMemory(byte memory) {}

    /**
     * Boolean rather than boolean, as in the beep, LED and charging callbacks: null is a possible
     * value, and unboxing a null throws NullPointerException.
     */
    default void onReceivePenAutoPowerOnModel(Boolean isAutoPowerOn) {}

    default void onPenAutoPowerOnSetUpResponse(boolean isSuccess) {}

    default void onReceivePenBeepModel(Boolean isBeep) {}

    default void onPenBeepSetUpResponse(boolean isSuccess) {}

    default void onReceivePenSensitivity(byte sensitivity) {}

    default void onPenSensitivitySetUpResponse(boolean isSuccess) {}

    default void onReceivePenLedConfig(byte ledConfig) {}

    default void onPenLedConfigResponse(boolean isSuccess) {}

    default void onReceivePenMcuVersion(String mcuVersion) {}

    default void onReceivePenCustomer(String customerId) {}

    default void onReceiveOIDFormat(long oidFormat) {}

    default void onReceivePenType(byte penType) {}

    default void onReceivePenDotType(byte dotType) {}

    default void onPenDotTypeResponse(boolean isSuccess) {}

    default void onReceivePenDataType(byte dataType) {}

    default void onReceivePenAllStatus(PenStatus status) {}

    default void onReceivePenEnableLed(Boolean isEnabled) {}

    default void onPenChangeLedColorResponse(boolean isSuccess) {}

    default void onReceivePenHandwritingColor(byte color) {}
}
