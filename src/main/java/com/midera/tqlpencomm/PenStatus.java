/*
 * Plain holder for values reported about a pen, such as name, MAC, firmware, time, battery,
 * memory, modes, sensitivity, pressure, type and LED settings. It has no logic beyond toString,
 * and any code can set its public fields in any order.
 */
package com.midera.tqlpencomm;

public class PenStatus {
    public String mPenName;
    public String mPenMac;
    public String mBtFirmware;
    public long mPenTime;
    /**
     * byte is signed in Java, so a raw value above 127 reads as negative, e.g. 0xC8 shows as -56;
     * use & 0xFF to get 0 to 255.
     */
    public byte mPenBattery;
    public byte mPenMemory;
    /**
     * These Boolean fields are null until set, so unboxing one into a boolean before a value
     * arrives throws NullPointerException, and toString prints null for them.
     */
    public Boolean mPenPowerOnMode;
    public Boolean mPenBeep;
    public byte mPenAutoOffTime;
    public String mPenMcuVersion;
    public String mPenCustomer;
    public byte mPenSensitivity;
    public int mPenTwentyPressure;
    public int mPenThirdPressure;
    public byte mPenType;
    public byte mPenDotType;
    public byte mPenDataType;
    public Boolean mPenEnableLed;
    public byte mPenLedConfig;

    @Override
    public String toString() {
        return "PenStatus{" +
                "mPenName='" + mPenName + '\'' +
                ", mPenMac='" + mPenMac + '\'' +
                ", mBtFirmware='" + mBtFirmware + '\'' +
                ", mPenTime=" + mPenTime +
                ", mPenBattery=" + mPenBattery +
                ", mPenMemory=" + mPenMemory +
                ", mPenPowerOnMode=" + mPenPowerOnMode +
                ", mPenBeep=" + mPenBeep +
                ", mPenAutoOffTime=" + mPenAutoOffTime +
                ", mPenMcuVersion='" + mPenMcuVersion + '\'' +
                ", mPenCustomer='" + mPenCustomer + '\'' +
                ", mPenSensitivity=" + mPenSensitivity +
                ", mPenTwentyPressure=" + mPenTwentyPressure +
                ", mPenThirdPressure=" + mPenThirdPressure +
                ", mPenType=" + mPenType +
                ", mPenDotType=" + mPenDotType +
                ", mPenDataType=" + mPenDataType +
                ", mPenEnableLed=" + mPenEnableLed +
                ", mPenLedConfig=" + mPenLedConfig +
                '}';
    }
}
