/*
 * Gathers the fixed values the pen communication code shares: two pen model ids, angle offsets and
 * distance factors, the Bluetooth LE UUIDs of the stroke, command and offline services with their
 * write and notify characteristics and the configuration descriptor, and the one-byte opcodes for
 * requests and notifications. Every member is static final, so the class keeps no state. Each UUID
 * is held both as text and as a UUID object, and the objects are parsed once when the class
 * initializes.
 */
package com.midera.tqlpencomm;

import java.util.UUID;

public class Constants {
    public final static int PEN_T101 = 0;//T101笔
    public final static int PEN_T111 = 1;//T111笔
    /**
     * The offsets are ints and the distances doubles, so expressions that mix them are computed in
     * double. PENLEN_DISTANCE is negative and PENLEN_DISTANCE_101 positive, so using one in place
     * of the other changes the sign as well as the size.
     */
    public final static int ANGLEOFFSET = 1;
    public final static int ANGLEOFFSET_101 = 17;
    public final static double PENLEN_DISTANCE = -2.9;
    public final static double PENLEN_DISTANCE_101 = 3.3641;
    public final static double XDIST_PERUNIT = 1.524;
    public final static double YDIST_PERUNIT = 1.524;

    /**
     * This is the standard Bluetooth 0x2902 Client Characteristic Configuration Descriptor. A BLE
     * peripheral sends notifications on a characteristic only after the client writes the enable
     * value into that characteristic's descriptor.
     */
    public final static UUID DESCRIPTOR_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Each text UUID uses the Bluetooth base UUID with a 16-bit id in its first group, so the
     * entries differ only there, as fff0, fff1 and fff2 do.
     */
    public final static String STR_STROKE_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    public final static String STR_STROKE_WRITE_CHAR_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    public final static String STR_STROKE_NOTIFY_CHAR_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";

    /**
     * The command service numbers notify (f101) below write (f102), while the offline service has
     * write f201 and notify f202, so the order of the ids does not tell write from notify.
     */
    public final static String STR_COMMAND_NOTIFY_CHAR_UUID = "0000f101-0000-1000-8000-00805f9b34fb";
    public final static String STR_COMMAND_WRITE_CHAR_UUID = "0000f102-0000-1000-8000-00805f9b34fb";
    public final static String STR_COMMAND_SERVICE_UUID = "0000f100-0000-1000-8000-00805f9b34fb";

    public final static String STR_OFFLINE_NOTIFY_CHAR_UUID = "0000f202-0000-1000-8000-00805f9b34fb";
    public final static String STR_OFFLINE_WRITE_CHAR_UUID = "0000f201-0000-1000-8000-00805f9b34fb";
    public final static String STR_OFFLINE_SERVICE_UUID = "0000f200-0000-1000-8000-00805f9b34fb";

    /**
     * Same text as DESCRIPTOR_CCCD in String form; both must change together.
     */
    public final static String STR_DESCRIPTOR_CCCD = "00002902-0000-1000-8000-00805f9b34fb";

    // Stroke service
    public static final UUID STROKE_SERVICE_UUID = UUID.fromString(STR_STROKE_SERVICE_UUID);
    /**
     * UUID.fromString runs during class initialization. A malformed string throws
     * IllegalArgumentException there, which surfaces as ExceptionInInitializerError on first
     * access to a UUID field.
     */
    public static final UUID STROKE_WRITE_CHAR_UUID = UUID.fromString(STR_STROKE_WRITE_CHAR_UUID);
    public static final UUID STROKE_NOTIFY_CHAR_UUID = UUID.fromString(STR_STROKE_NOTIFY_CHAR_UUID);

    // Command service
    public static final UUID COMMAND_SERVICE_UUID = UUID.fromString(STR_COMMAND_SERVICE_UUID);
    public static final UUID COMMAND_WRITE_CHAR_UUID = UUID.fromString(STR_COMMAND_WRITE_CHAR_UUID);
    public static final UUID COMMAND_NOTIFY_CHAR_UUID = UUID.fromString(STR_COMMAND_NOTIFY_CHAR_UUID);

    // Offline data service
    public static final UUID OFFLINE_SERVICE_UUID = UUID.fromString(STR_OFFLINE_SERVICE_UUID);
    public static final UUID OFFLINE_WRITE_CHAR_UUID = UUID.fromString(STR_OFFLINE_WRITE_CHAR_UUID);
    public static final UUID OFFLINE_NOTIFY_CHAR_UUID = UUID.fromString(STR_OFFLINE_NOTIFY_CHAR_UUID);

    /**
     * Hex literals from 0x80 up are ints outside the byte range, hence the (byte) casts: 0xF4
     * becomes -12. Compare a received byte with these constants directly, or mask it with & 0xFF
     * before comparing it with an int literal.
     */
    public final static byte WRITE_OTA_PARA = (byte) 0xF4;

    /**
     * Most requests are even and the reply of the same name is the next odd code, e.g.
     * WRITE_PENPOINT_PARA 0xF2 and NOTIFY_WRIYE_PENPOINT_PARA 0xF3. The CHANGE_APPLED pair runs
     * the other way, write 0xF1 and notify 0xF0, so a reply code cannot always be found by adding
     * one.
     */
    public final static byte WRITE_PENPOINT_PARA = (byte) 0xF2;

    public final static byte WRITE_CHANGE_APPLED = (byte) 0xF1;

    public final static byte WRITE_PENENABLE_LED = (byte) 0xEE;

    public final static byte NOTIFY_WRIYE_CHANGE_APPLED = (byte) 0xF0;

    public final static byte NOTIFY_WRIYE_PENENABLE_LED = (byte) 0xEF;

    public final static byte NOTIFY_WRIYE_PENPOINT_PARA = (byte) 0xF3;

    public final static byte READ_PENENABLE_LED = (byte) 0xEC;

    public final static byte NOTIFY_PENENABLE_LED = (byte) 0xED;

    public final static byte WRITE_PEN_DATATYPE = (byte) 0xE8;

    public final static byte READ_PEN_DATATYPE = (byte) 0xEA;

    public final static byte NOTIFY_READ_PEN_DATATYPE = (byte) 0xEB;

    public final static byte NOTIFY_WRITE_PEN_DATATYPE = (byte) 0xE9;

    public final static byte READ_PEN_DOTTYPE = (byte) 0xE6;

    public final static byte NOTIFY_PEN_DOTTYPE = (byte) 0xE7;

    /**
     * Reading the OID format uses CMD_READ_OIDFORMAT 0xE0, listed further down, which pairs with
     * NOTIFY_READ_OIDFORMAT 0xE1 here.
     */
    public final static byte CMD_WRITE_OIDFORMAT = (byte) 0xE2;

    public final static byte NOTIFY_WRITE_OIDFORMAT = (byte) 0xE3;

    public final static byte NOTIFY_READ_OIDFORMAT = (byte) 0xE1;

    public final static byte READ_PEN_TYPE = (byte) 0xE4;

    public final static byte NOTIFY_PEN_TYPE = (byte) 0xE5;

    public final static byte CMD_WRITE_CUSTOMERID = (byte) 0xDE;

    public final static byte NOTIFY_WRITE_CUSTOMERID = (byte) 0xDF;

    public final static byte CMD_CUSTOMER_ID = (byte) 0xDC;

    public final static byte NOTIFY_CUSTOMER_ID = (byte) 0xDD;

    public final static byte CMD_MCUFIRMWARE = (byte) 0xDA;

    public final static byte NOTIFY_MCUFIRMWARE = (byte) 0xDB;

    /**
     * For sensitivity, LED, beep, auto-on mode and auto-off time, a read pairs with NOTIFY_x and a
     * write with NOTIFY_x_STATUS: CMD_READ_SENSITIVITY 0xD0 goes with 0xD1, and
     * CMD_WRITE_SENSITIVITY 0xD2 with 0xD3.
     */
    public final static byte NOTIFY_SENSITIVITY_STATUS = (byte) 0xD3;

    public final static byte NOTIFY_SENSITIVITY = (byte) 0xD1;

    public final static byte CMD_WRITE_SENSITIVITY = (byte) 0xD2;

    public final static byte CMD_READ_SENSITIVITY = (byte) 0xD0;

    public final static byte NOTIFY_LED_STATUS = (byte) 0xD7;

    public final static byte NOTIFY_LED = (byte) 0xD5;

    public final static byte CMD_WRITE_LED = (byte) 0xD6;

    public final static byte CMD_READ_LED = (byte) 0xD4;

    public final static byte CMD_READ_PRESSURE = (byte) 0xD8;

    public final static byte NOTIFY_PRESSURE_VALUE = (byte) 0xD9;

    public final static byte NOTIFY_FIRMWARE = (byte) 0xA7;

    public final static byte CMD_READ_FIRMWARE = (byte) 0xA6;

    public final static byte CMD_READ_OIDFORMAT = (byte) 0xE0;

    public final static byte CMD_READ_BEEP = (byte) 0xBC;

    public final static byte CMD_WRITE_BEEP = (byte) 0xBE;

    public final static byte NOTIFY_BEEP_STATUS = (byte) 0xBF;

    public final static byte NOTIFY_BEEP = (byte) 0xBD;

    /**
     * Offline transfer codes fill 0xC0 to 0xC9: info C0/C1, upload C2/C3, the stop and end
     * statuses C4 and C5, confirm C6/C7 and delete C8/C9.
     */
    public final static byte CMD_WRITE_OFFLINE_UPLOAD = (byte) 0xC2;

    public final static byte CMD_OFFLINE_COMFIRM = (byte) 0xC6;

    public final static byte CMD_READ_AUTOONMODE = (byte) 0xB8;  //读自动开关机模式

    public final static byte NOTIFY_AUTOONMODE = (byte) 0xB9;  //自动开关机模式

    public final static byte CMD_WRITE_AUTOONMODE = (byte) 0xBA;  //写自动开关机模式

    public final static byte NOTIFY_AUTOONMODE_STATUS = (byte) 0xBB;  //自动开关机模式状态

    public final static byte CMD_WRITE_FACTORYRESET = (byte) 0xB4;  //恢复出厂设置

    public final static byte NOTIFY_FACTORYRESET_STATUS = (byte) 0xB5;  //恢复出厂设置状态

    public final static byte CMD_READ_AUTOOFFTIME = (byte) 0xB0;  //读自动关机时间

    public final static byte NOTIFY_AUTOOFFTIME = (byte) 0xB1;  //自动关机时间

    public final static byte CMD_WRITE_AUTOOFFTIME = (byte) 0xB2;  //写自动关机时间

    public final static byte NOTIFY_AUTOOFFTIME_STATUS = (byte) 0xB3;  //自动关机时间状态

    public final static byte CMD_READ_USEDMEM = (byte) 0xB6;  //读笔使用空间

    public final static byte NOTIFY_USEDMEM = (byte) 0xB7;  //笔使用空间

    /**
     * The time write 0xAC pairs with NOTIFY_TIME_STATUS 0xAD, and the read 0xAA with NOTIFY_TIME
     * 0xAB.
     */
    public final static byte CMD_WRITE_TIME = (byte) 0xAC;  //写笔时间

    public final static byte CMD_READ_TIME = (byte) 0xAA;  //读笔时间

    public final static byte NOTIFY_TIME = (byte) 0xAB;

    public final static byte NOTIFY_TIME_STATUS = (byte) 0xAD;

    public final static byte CMD_READ_MAC = (byte) 0xA4;

    public final static byte CMD_READ_NAME = (byte) 0xA0;

    public final static byte CMD_WRITE_NAME = (byte) 0xA2;

    public final static byte NOTIFY_NAME_STATUS = (byte) 0xA3;

    public final static byte NOTIFY_NAME = (byte) 0xA1;

    public final static byte NOTIFY_MAC = (byte) 0xA5;

    public final static byte CMD_READ_BATTERY = (byte) 0xA8;

    public final static byte NOTIFY_BATTERY = (byte) 0xA9;

    public final static byte NOTIFY_OFFLINE_INFO = (byte) 0xC1;

    public final static byte CMD_OFFLINE_INFO = (byte) 0xC0;

    public final static byte NOTIFY_OFFLINE_END_STATUS = (byte) 0xC5;

    public final static byte NOTIFY_OFFLINE_STOP_STATUS = (byte) 0xC4;

    public final static byte NOTIFY_OFFLINE_UPLOAD_STATUS = (byte) 0xC3;

    public final static byte NOTIFY_OFFLINE_COMFIRM_STATUS = (byte) 0xC7;

    public final static byte CMD_OFFLINE_DELET = (byte) 0xC8;

    public final static byte NOTIFY_OFFLINE_DELET_STATUS = (byte) 0xC9;

}
