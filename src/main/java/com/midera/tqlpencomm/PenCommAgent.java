/*
 * Connects an Android app to a pen over Bluetooth LE, sends it command frames, and turns its
 * notifications into Dot, status and offline-download callbacks on the static pensignal listener.
 * Stroke notifications are cut into 10-byte frames and queued in a static ring buffer. A
 * background thread decodes them with split, which keeps the pen position in fields and hands a
 * packed record to penStrokeDot for page mapping, pen-tilt correction and jitter filtering.
 * Command replies go to penNotifyCommand; during getPenAllStatus each reply stores its value and
 * requests the next item. Offline packets are kept as hex strings in offLineList and replayed
 * through the same decoder when the pen reports the end of the transfer. A listener must be set
 * before connecting, since several callbacks use pensignal without a null check.
 */
package com.midera.tqlpencomm;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.midera.tqlpencomm.listener.OnBLEConnectListener;
import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.spp.ClientThread;
import com.midera.tqlpencomm.spp.SppUtil;
import com.midera.tqlpencomm.util.BLEFileUtil;
import com.midera.tqlpencomm.util.BLELogUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Implements the receive, write and descriptor listener interfaces so that the GATT callbacks
 * registered in connect, writeData and writeDescriptor all route back into this single object.
 */
public class PenCommAgent implements OnBLEReceiveDataListener, OnBLEWriteDataListener, OnBLEWriteDescriptorListener {
    private static final String TAG = "PenCommAgent";
    /**
     * Static, set once by the constructor; the application passed to later GetInstance calls is
     * not stored.
     */
    private static Application mApplication;
    private static PenCommAgent pencommagent = null;
    private static BluetoothAdapter mBluetoothAdapter;
    private static String curMac;
    /**
     * Static listener for every pen event; replaced by the listener setter, and read from the
     * decoder thread as well as from GATT callbacks.
     */
    private static TQLPenSignal pensignal;
    private final int penType = 1;
    /**
     * True on API 21 and above; FindAllDevices and stopFindAllDevices use the BLEScanner path when
     * true and the legacy startLeScan path otherwise.
     */
    private boolean isSupBle = true;
    private BLEBluetoothGattPool bleBluetoothGattPool;
    private BLEScanner bleScanner;
    private BLEWriteData bleWriteData;
    private BLEScanner.OnBLEScanListener appScanCallBack = null;

    private PenStatus status = new PenStatus();
    /**
     * Set to 20 by getPenAllStatus and back to 0 by the LED config reply; penNotifyCommand only
     * chains requests while this is positive and bIsReqAllStatus is true.
     */
    private int req_step = 0;
    /**
     * Sensitivity level used by outputForce to scale force. It starts at 2, which leaves force
     * unchanged, and each sensitivity reply (0xd1) replaces it.
     */
    private byte mPenSensitivity = 2;
    /**
     * Number of stored offline dots, taken from the 0xc1 byte count divided by 10. It is the
     * divisor for both the download and the replay progress, and it is zeroed by a successful
     * delete (0xc9).
     */
    private int gOfflineNum = 0;
    /**
     * Dots replayed by splitOfflineData so far; reset when the replay reaches exactly 100 percent.
     */
    private int gProgressNum = 0;
    /**
     * When true, incoming offline packets are neither stored nor reported. The stop notification
     * 0xc4 sets it; starting a transfer or a successful start reply (0xc3) clears it.
     */
    private Boolean bIsStopOffline = false;
    /**
     * Received-dot count for download progress. Each packet adds gOneOfflineDotSum, which is fixed
     * from the first packet received while this counter is zero.
     */
    private int gDataCounter = 0;
    private int gOneOfflineDotSum = 0;

    /**
     * Signed length used by the AngleToOffset methods. Together with the per-unit sizes it sets
     * how far a dot is shifted for the reported pen angle. setPenDisTanceAndAngle sets it together
     * with ANGLEOFFSET.
     */
    private double PENLEN_DISTANCE = -2.9;

    /**
     * Degrees added to the pen angle before the tilt offset is computed, wrapped at 360.
     */
    private int ANGLEOFFSET = 1;

    /**
     * Divisor that turns the offset length into coordinate units; the X and Y divisors are equal.
     */
    private double XDIST_PERUNIT = 1.524;

    private double YDIST_PERUNIT = 1.524;
    /**
     * Angle whose offset is currently applied to dots; changed only by the angle rule in
     * penStrokeDot.
     */
    private int gCurAngle = 0;
    private int gInitAngle = 0;
    /**
     * Last angle accepted as stable; it follows readings within 10 degrees of itself.
     */
    private int gPAngle = 0;
    /**
     * Set on the first zero-force move frame of a stroke and cleared by the pen-down frame, so
     * split reports Pen Up only once per stroke.
     */
    private boolean gbPenUpGot = false;
    /**
     * Base position from the last header frame (0xfe 0x01). Move frames carry signed deltas from
     * this base, not from the previous move.
     */
    private int gAbsX;
    private int gAbsY;
    private int gPID;
    private int gOID;
    private int gSID;
    private int gBID;

    /**
     * Previous point (gx1, gy1) and latest point (gx2, gy2) accepted by split, each a whole unit
     * plus a 1/128 fraction. A pen-up point is extrapolated from these two.
     */
    private float gx1, gy1, gx2, gy2;

    /**
     * Book and page of the open stroke; penStrokeDot drops move dots that land on any other book
     * or page.
     */
    private int gCurPageID = -1;
    private int gCurBookID = -1;

    /**
     * Points used by the jitter filter in penStrokeDot: m_x0/m_y0 is the reference point (the last
     * dot emitted), m_x1/m_y1 the middle candidate and m_x2/m_y2 the newest.
     */
    private float m_x0, m_y0, m_x1, m_y1, m_x2, m_y2;
    /**
     * True while a stroke is open, from its PEN_DOWN dot until a pen-up resets it. It is static,
     * so its value outlives the instance state of any single stroke.
     */
    private static boolean firstDot = false;
    /**
     * Packed dot record that split builds and penStrokeDot reads straight away on the same thread.
     * The non-OID4 layout fills bytes 0-16 and the OID4 layout fills bytes 0-20; the remaining
     * bytes are not written.
     */
    private byte[] g_CompressData = new byte[62];
    /**
     * Partial IDs read from the X and Y halves of an 0xa0 header frame. split combines them into
     * gOID, gSID, gBID and gPID.
     */
    private int gxOID;
    private int gyOID;
    private int gxSID;
    private int gySID;
    private int gxBID;
    private int gyBID;
    private int gxPID;
    private int gyPID;
    /**
     * Current point, equal to the base plus the delta, with the fractions gAbsfx and gAbsfy in
     * 1/128 units (0-127).
     */
    private int gAbsXM, gAbsYM, gAbsfx, gAbsfy;
    /**
     * gMUpX/gMUpY hold the extrapolated pen-up point 2*p2 - p1, and gx3/gy3 hold the reported
     * pen-up point while it is being checked.
     */
    private float gMUpX, gMUpY, gx3, gy3;
    private int color;
    /**
     * Formats 0 and 2 turn split's book/page and in-cell coordinates into one flat coordinate, and
     * format 2 then cuts it into pages again. Any other value keeps split's book/page values.
     */
    private int gXYDataFormat = 0;
    /**
     * Pen time from the pen-down frame, multiplied by 1000 and then raised by each move frame's
     * byte1. It is copied into every Dot.timelong.
     */
    private long systemTime = 0;
    /**
     * Chooses the packed layout and the Dot fields. It is set from the high nibble of byte2: 0x80,
     * 0xa0 and 0xb0 make it true; 0x40, 0x60 and 0x70 make it false.
     */
    private boolean bOID4 = false;

    /**
     * Offline packets held as space-separated hex strings. They are filled during the download and
     * replayed by sendOfflineData.
     */
    private List<String> offLineList = new ArrayList<>();
    private boolean bIsMore = false;
    /**
     * Pending dots of the open stroke that are waiting for, or taking part in, the jitter checks.
     */
    private LinkedList<Dot> dotList = new LinkedList<>();
    /**
     * Index of the newest pending dot; every branch of penStrokeDot keeps it equal to
     * dotList.size() - 1.
     */
    private int active = 0;
    /**
     * Counts pen-up dots lying far from the oldest pending dot; the stroke only closes on the
     * third such dot.
     */
    private int bIsUp = 0;
    /**
     * Distance of a dot held back for lack of neighbours. While it is above 2, the next dot also
     * goes through the full checks.
     */
    private double tmpDis = 0;
    /**
     * Bound to the looper of the thread that constructs the agent, so the delayed setup steps and
     * the scan timeouts run on that thread.
     */
    private Handler mDelayHandler;
    private Dot tmpDot;

    /**
     * For the ble thread function
     */
    private boolean gbSplitThreadStart = false;
    /**
     * Ring of 2048 ten-byte stroke frames, with slots allocated in GetInstance. judgeReceiveData
     * writes at gSplitIndex, and the SplitDots thread reads up to it.
     */
    private static byte[][] gSplitBuffer = new byte[2048][];
    private static byte[][] gSplitBuffer1 = new byte[50][];
    /**
     * Next slot to write; it wraps from 2047 to 0.
     */
    private static int gSplitIndex = 0;
    /**
     * Last slot decoded by SplitDots; -1 before any frame has been decoded.
     */
    private int gSProcessIndex = -1;
    /**
     * True only while the getPenAllStatus chain runs. Every single get* call sets it false, so any
     * reply that follows goes to its per-item callback.
     */
    private Boolean bIsReqAllStatus = false;

    /**
     * Handle last opened for the white list. The offline stop and delete handlers also close it.
     */
    private SQLiteDatabase db;
    /**
     * Selects distance/angle set 1 by default. new Handler() needs a looper on the current thread,
     * so the first GetInstance call must come from a thread that has one, such as the main thread.
     */
    private PenCommAgent(Application application) {
        mApplication = application;
        isSupBle = checkSDK();
        initPool();
        mDelayHandler = new Handler();
        setPenDisTanceAndAngle(1);
    }

    /**
     * Double-checked lock on the TAG string creates the instance once and gives every ring slot
     * its 10-byte array before any frame can arrive.
     */
    public static PenCommAgent GetInstance(Application application) {
        if (pencommagent == null) {
            synchronized (TAG) {
                if (pencommagent == null) {
                    pencommagent = new PenCommAgent(application);

                    int i;

                    for (i = 0; i < 2048; i++) {
                        gSplitBuffer[i] = new byte[10];
                    }

                    for (i = 0; i < 50; i++) {
                        gSplitBuffer1[i] = new byte[10];
                    }
                }
            }
        }
        return pencommagent;
    }

    private void initPool() {
        bleBluetoothGattPool = new BLEBluetoothGattPool();
    }

    /**
     * API 21 is the level from which FindAllDevices uses BLEScanner rather than startLeScan.
     */
    private static boolean checkSDK() {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }
        return true;
    }

    /**
     * Affects only dots decoded after the call; see gXYDataFormat for the meaning of each value.
     */
    public  void setXYDataFormat(int nFormat) {
        BLELogUtil.d(TAG,"------setXYDataFormat-----");
        gXYDataFormat = nFormat;
    }

    /**
     * Type 0 and type 1 each select one distance/angle pair, and any other value keeps the current
     * pair. A new pair only matters when an offset is next computed, at the start of a stroke or
     * after a large angle change.
     */
    public void setPenDisTanceAndAngle(int type) {
        if (type == 0) {
            PENLEN_DISTANCE = 3.3641;
            ANGLEOFFSET = 17;
        } else if (type == 1) {
            PENLEN_DISTANCE = -2.9;
            ANGLEOFFSET = 1;
        }
    }

    /**
     * Routes each notification by characteristic UUID. Stroke data goes into the ring buffer,
     * command replies go to penNotifyCommand, and offline data goes into offLineList with a
     * progress callback.
     */
    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {

        UUID uuid = characteristic.getUuid();
        byte[] temp = characteristic.getValue();
        if (uuid.equals(Constants.STROKE_NOTIFY_CHAR_UUID)) {
            judgeReceiveData(temp, temp.length, true);
        } else if (uuid.equals(Constants.COMMAND_NOTIFY_CHAR_UUID)) {
            penNotifyCommand(temp);
        } else if (uuid.equals(Constants.OFFLINE_NOTIFY_CHAR_UUID)) {
            // The per-packet dot count is fixed from the first packet after a reset, so progress
            // assumes every packet is the same size. Example: 20-byte packets give 2 dots each;
            // with gOfflineNum 100, the tenth packet reports 20 percent.
            if (gDataCounter == 0) {
                gOneOfflineDotSum = temp.length / 10;
            }
            gDataCounter += gOneOfflineDotSum;
            float percentage = (float) gDataCounter / (float) gOfflineNum;

            Log.e(TAG, "=====receive offline num=====" + gOfflineNum + ", " + gDataCounter + ", " + temp.length + ", bIsStopOffline = " + bIsStopOffline);
            int gnPercent = (int) (percentage * 100);
            // Packets that arrive after a stop are dropped, and no progress is reported for them.
            if (!bIsStopOffline) {
                offLineList.add(logOriginData(temp));
                pensignal.onDownloadOfflineProgress(gnPercent);
            }
        }
    }

    /**
     * Iterates over a copy because splitOfflineData clears offLineList once progress reaches 100
     * percent. Clearing the list while it is being iterated would throw
     * ConcurrentModificationException.
     */
    public void sendOfflineData() {
        for (String offlineData : new ArrayList<>(offLineList)) {
            splitOfflineData(offlineData);
        }
    }

    /**
     * Parses a line built by logOriginData back into bytes and decodes it with realtime false, so
     * its dots go to onReceiveOfflineStrokes. Example: the tokens "fe 1 60" give the bytes 0xfe,
     * 0x01, 0x60.
     */
    private void splitOfflineData(String string) {
        String[] sArr = string.split(" ");
        int len = sArr.length;
        int[] ss = new int[len];
        byte[] value = new byte[len];
        for (int i = 0; i < len; i++) {
            ss[i] = Integer.parseInt(sArr[i], 16);
            value[i] = (byte) ss[i];
        }

        // Counts replayed dots against gOfflineNum. Example: with gOfflineNum 50, a 100-byte line
        // adds 10 dots and reports 20 percent. Only an exact 100 resets the counter and empties
        // the list.
        if (pensignal != null && gOfflineNum > 0) {
            gProgressNum += value.length / 10;
            int gnPercent = (int) ((float) gProgressNum / (float) gOfflineNum * 100);
            pensignal.onReceiveOfflineProgress(gnPercent);
            if (gnPercent == 100) {
                gProgressNum = 0;
                offLineList.clear();
            }
        }

        // Only whole 10-byte frames are decoded; a line whose byte count is not a multiple of 10
        // is skipped entirely.
        if (value.length % 10 == 0) {
            int k = value.length / 10;
            byte[] Buf = new byte[10];
            for (int j = 0; j < k; j++) {
                System.arraycopy(value, j * 10, Buf, 0, 10);
                split(Buf, false);
            }
        }
    }

    /**
     * Producer side of the ring buffer. It copies each 10-byte frame into the slot at gSplitIndex
     * and starts the consumer thread on the first frame. A packet whose length is not a multiple
     * of 10 is ignored as a whole.
     */
    private void judgeReceiveData(byte[] value, int length, Boolean realtime) {

        if (length % 10 == 0) {
            int k = length / 10;
            byte[] Buf = new byte[10];
            for (int j = 0; j < k; j++) {
                System.arraycopy(value, j * 10, Buf, 0, 10);
                for (int i = 0; i < 10; i++) {
                    gSplitBuffer[gSplitIndex][i] = Buf[i];
                }
                // The consumer decodes frames correctly only while it stays fewer than 2048 frames
                // behind this index.
                if (gSplitIndex < 2047) {
                    gSplitIndex++;
                } else {
                    gSplitIndex = 0;
                }
                // The consumer thread is started once and loops for the life of the process. It
                // keeps the realtime value of the call that started it.
                if (!gbSplitThreadStart) {
                    Thread saveThead = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(5);
                                SplitDots(realtime);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    saveThead.start();
                    gbSplitThreadStart = true;
                }
            }
        }
    }

    /**
     * Consumer loop. Every 5 ms it snapshots gSplitIndex as k and decodes the slots after
     * gSProcessIndex up to k - 1, in two runs when the writer has wrapped. Example: gSProcessIndex
     * 2045 and k 3 decode slots 2046, 2047, 0, 1 and 2, then set gSProcessIndex to 2. Frames
     * written after the snapshot wait for the next pass.
     */
    private void SplitDots(Boolean realtime) throws InterruptedException {
        int j;
        while (true) {
            if (gSplitIndex != gSProcessIndex + 1) {
                int k = gSplitIndex;
                if (k > gSProcessIndex + 1) {
                    for (j = gSProcessIndex + 1; j < k; j++) {
                        split(gSplitBuffer[j], realtime);
                    }
                } else {
                    for (j = gSProcessIndex + 1; j < 2048; j++) {
                        split(gSplitBuffer[j], realtime);
                    }

                    for (j = 0; j < k; j++) {
                        split(gSplitBuffer[j], realtime);
                    }
                }
                // With k equal to 0 this gives -1, so the next pass starts at slot 0.
                gSProcessIndex = k - 1;
            }
            Thread.sleep(5);
        }
    }

    /**
     * Renders each 10-byte frame as lowercase hex without zero padding, with every byte and frame
     * separated by a single space. This lets splitOfflineData split on spaces and parse each token
     * in base 16. Example: bytes 0x0a and 0xfe give "a fe". Input whose length is not a multiple
     * of 10 gives an empty string.
     */
    private String logOriginData(byte[] value) {
        int lengthF = value.length;
        int byte0;
        byte byte1;
        byte byte2;
        byte byte3;
        byte byte4;
        byte byte5;
        byte byte6;
        byte byte7;
        byte byte8;
        byte byte9;
        String Hex0;
        String Hex1;
        String Hex2;
        String Hex3;
        String Hex4;
        String Hex5;
        String Hex6;
        String Hex7;
        String Hex8;
        String Hex9;
        int j;
        String originData = "";

        if (lengthF % 10 == 0) {
            int k = lengthF / 10;
            byte[] Buf = new byte[10];
            for (j = 0; j < k; j++) {
                System.arraycopy(value, j * 10, Buf, 0, 10);
                byte0 = (int) (Buf[0] & 0xff);
                byte1 = (byte) (Buf[1] & 0xff);
                byte2 = (byte) (Buf[2] & 0xff);
                byte3 = (byte) (Buf[3] & 0xff);
                byte4 = (byte) (Buf[4] & 0xff);
                byte5 = (byte) (Buf[5] & 0xff);
                byte6 = (byte) (Buf[6] & 0xff);
                byte7 = (byte) (Buf[7] & 0xff);
                byte8 = (byte) (Buf[8] & 0xff);
                byte9 = (byte) (Buf[9] & 0xff);

                Hex0 = Integer.toHexString(0xff & byte0);
                Hex1 = Integer.toHexString(0xff & byte1);
                Hex2 = Integer.toHexString(0xff & byte2);
                Hex3 = Integer.toHexString(0xff & byte3);
                Hex4 = Integer.toHexString(0xff & byte4);
                Hex5 = Integer.toHexString(0xff & byte5);
                Hex6 = Integer.toHexString(0xff & byte6);
                Hex7 = Integer.toHexString(0xff & byte7);
                Hex8 = Integer.toHexString(0xff & byte8);
                Hex9 = Integer.toHexString(0xff & byte9);

                if (j > 0) {
                    originData += " ";
                }
                originData += Hex0 + " " + Hex1 + " " + Hex2 + " " + Hex3 + " " + Hex4 + " " + Hex5 + " " + Hex6 + " " + Hex7 + " " + Hex8 + " " + Hex9;
            }
        }
        Log.e(TAG, "offline data is " + originData);
        return originData;
    }

    /**
     * Decodes one 10-byte frame. 0xfe 0x01 is a position header, 0xfe 0x02 a pen-down frame with
     * angle, force and time, and 0xfc a move frame with deltas from the header base. Position
     * state lives in fields across calls, so frames must be decoded in order by one thread at a
     * time. Valid frames are packed into g_CompressData and passed to penStrokeDot.
     */
    private void split(byte[] value, Boolean realtime) {
        int angle = 0;
        int force = 0;
        int offTime = 0;
        long timelong = 0;
        boolean bValidate = false;
        String penSt = "Pen Move";
        int byte0 = value[0] & 0xff;
        byte byte1 = (byte) (value[1] & 0xff);
        byte byte2 = (byte) (value[2] & 0xff);
        byte byte3 = (byte) (value[3] & 0xff);
        byte byte4 = (byte) (value[4] & 0xff);
        byte byte5 = (byte) (value[5] & 0xff);
        byte byte6 = (byte) (value[6] & 0xff);
        byte byte7 = (byte) (value[7] & 0xff);
        byte byte8 = (byte) (value[8] & 0xff);
        byte byte9 = (byte) (value[9] & 0xff);

        String Hex0 = Integer.toHexString(0xff & byte0);
        String Hex1 = Integer.toHexString(0xff & byte1);
        String Hex2 = Integer.toHexString(0xff & byte2);
        String Hex3 = Integer.toHexString(0xff & byte3);
        String Hex4 = Integer.toHexString(0xff & byte4);
        String Hex5 = Integer.toHexString(0xff & byte5);
        String Hex6 = Integer.toHexString(0xff & byte6);
        String Hex7 = Integer.toHexString(0xff & byte7);
        String Hex8 = Integer.toHexString(0xff & byte8);
        String Hex9 = Integer.toHexString(0xff & byte9);

        String codeData = "";

        codeData = codeData + Hex0 + " " + Hex1 + " " + Hex2 + " " + Hex3 + " " + Hex4 + " " + Hex5 + " " + Hex6 + " " + Hex7 + " " + Hex8 + " " + Hex9;

        String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "";

        switch (byte0) {
            case 0xfe:
                switch (byte1) {
                    case 0x01:
                        byte2 = (byte) (value[2] & 0xff);
                        byte3 = (byte) (value[3] & 0xff);
                        byte4 = (byte) (value[4] & 0xff);
                        byte5 = (byte) (value[5] & 0xff);
                        byte6 = (byte) (value[6] & 0xff);
                        byte7 = (byte) (value[7] & 0xff);
                        byte8 = (byte) (value[8] & 0xff);
                        byte9 = (byte) (value[9] & 0xff);
                        bValidate = true;

                        // The high nibble of byte2 selects the coordinate format. 0x60 carries a
                        // 14-bit X and Y; 0xa0 carries OID, section, book and page IDs. Both
                        // header types set bValidate false, so they only update the base. Example
                        // for 0x60: byte4 0x12 and byte5 0x34 give ((0x12 & 0x3f) << 8) + 0x34 =
                        // 4660.
                        if ((byte2 & 0xf0) == 0x60) {
                            bOID4 = false;
                            gAbsX = ((byte4 & 0x3f) << 8) + (byte5 & 0xff);
                            gAbsfx = (byte6 & 0xfe) >> 1;
                            gAbsY = ((byte8 & 0xff) << 6) + ((byte9 & 0xfc) >> 2);
                            // The header holds only the top two bits of the Y fraction, in 1/128
                            // units (0, 32, 64 or 96); the pen-down frame adds the low five bits.
                            // Example: byte9 0x02 gives 64, and a down frame with byte2 0x50 adds
                            // 10, for 74.
                            gAbsfy = ((byte9 & 0x3) << 5);
                            gAbsXM = gAbsX;
                            gAbsYM = gAbsY;
                            bValidate = false;
                        } else if ((byte2 & 0xf0) == 0x40) {
                            bOID4 = false;
                        } else if ((byte2 & 0xf0) == 0x80) {
                            bOID4 = true;
                        } else if ((byte2 & 0xf0) == 0xa0) {
                            bOID4 = true;

                            gxSID = (byte3 & 0x40) >> 6;
                            gySID = (byte6 & 0x01) >> 0;

                            gxOID = (byte3 & 0x3c) >> 2;
                            gyOID = (byte7 & 0xf0) >> 4;
                            // Example: gyOID 3 and gxOID 5 give gOID 53; gySID 1 and gxSID 0 give
                            // gSID 2.
                            gOID = gyOID * 16 + gxOID;

                            gSID = gySID * 2 + gxSID;

                            // The section ID (0-3) decides how the bits are split between the book
                            // ID and the coordinates. Sections 0 and 1 use a 10-bit book ID and
                            // 9-bit X and Y. Section 2 uses a 6-bit book ID and 11-bit X and Y.
                            // Section 3 uses a 4-bit book ID and 12-bit X and Y. The page ID is
                            // always 8 bits.
                            switch (gSID) {
                                case 0:
                                case 1:
                                    gxBID = ((byte3 & 0x03) << 3) + ((byte4 & 0xe0) >> 5);
                                    gyBID = ((byte7 & 0x0f) << 1) + ((byte8 & 0x80) >> 7);
                                    gxPID = ((byte4 & 0x1e) >> 1);
                                    gyPID = ((byte8 & 0x78) >> 3);
                                    gBID = gyBID * 32 + gxBID;
                                    gPID = gyPID * 16 + gxPID;
                                    gAbsX = ((byte4 & 0x01) << 8) + (byte5 & 0xff);
                                    gAbsY = ((byte8 & 0x07) << 6) + ((byte9 & 0xfc) >> 2);
                                    break;
                                case 2:
                                    gxBID = ((byte3 & 0x03) << 1) + ((byte4 & 0x80) >> 7);
                                    gyBID = ((byte7 & 0x0e) >> 1);
                                    gxPID = ((byte4 & 0x78) >> 3);
                                    gyPID = ((byte7 & 0x01) << 3) + ((byte8 & 0xe0) >> 5);
                                    gBID = gyBID * 8 + gxBID;
                                    gPID = gyPID * 16 + gxPID;
                                    gAbsX = ((byte4 & 0x07) << 8) + (byte5 & 0xff);
                                    gAbsY = ((byte8 & 0x1f) << 6) + ((byte9 & 0xfc) >> 2);
                                    break;
                                case 3:
                                    gxBID = ((byte3 & 0x03));
                                    gyBID = ((byte7 & 0x0c) >> 2);
                                    gxPID = ((byte4 & 0xf0) >> 4);
                                    gyPID = ((byte7 & 0x03) << 2) + ((byte8 & 0xc0) >> 6);
                                    gBID = gyBID * 4 + gxBID;
                                    gPID = gyPID * 16 + gxPID;
                                    gAbsX = ((byte4 & 0x0f) << 8) + (byte5 & 0xff);
                                    gAbsY = ((byte8 & 0x3f) << 6) + ((byte9 & 0xfc) >> 2);
                                    break;
                            }

                            gAbsfx = (byte6 & 0xfe) >> 1;
                            gAbsfy = ((byte9 & 0x3) << 5);
                            gAbsXM = gAbsX;
                            gAbsYM = gAbsY;
                            bValidate = false;
                        }
                        break;

                    // Pen-down frame: a 9-bit angle, a 10-bit force, and byte5, which becomes
                    // Dot.Counter. Clearing gbPenUpGot re-arms the single Pen Up report for the
                    // new stroke.
                    case 0x02:
                        bValidate = true;
                        gAbsfy = gAbsfy + ((byte2 & 0xf8) >> 3);
                        angle = ((byte2 & 0x07) << 6) + ((byte3 & 0xfc) >> 2);
                        force = ((byte3 & 0x03) << 8) + (byte4 & 0xff);
                        timelong = byte5;
                        gbPenUpGot = false;
                        penSt = "Pen Down";


                        systemTime = 0;
                        // Bytes 6-9 form a little-endian count that is multiplied by 1000.
                        // Example: 10 27 00 00 gives 10000, stored as 10,000,000.
                        systemTime = (((byte6 & 0xff) + (byte7 << 8 & 0xff00) + (byte8 << 16 & 0xff0000) + (byte9 << 24 & 0xff000000)));
                        systemTime *= 1000;

                        break;
                }
                break;

            // Move frame. byte1 is added to systemTime, so each move advances the time by its own
            // step. Deltas are 8-bit magnitudes with a sign bit (0x04 of byte2 for X, 0x04 of
            // byte4 for Y), measured from gAbsX/gAbsY. Example: gAbsX 4660, byte2 0x65 and byte3
            // 0x28 set the sign with magnitude (1 << 6) + 10 = 74, giving gAbsXM 4734.
            case 0xfc:
                bValidate = true;

                offTime = byte1;
                systemTime += offTime;

                if ((byte2 & 0xf0) == 0x60) {
                    bOID4 = false;
                    if ((byte2 & 0x04) == 0x04) {
                        gAbsXM = gAbsX + ((byte2 & 0x03) << 6) + ((byte3 & 0xfc) >> 2);
                    } else if ((byte2 & 0x04) == 0x00) {
                        gAbsXM = gAbsX - (((byte2 & 0x03) << 6) + ((byte3 & 0xfc) >> 2));
                    }
                    // Move frames carry the full 7-bit fraction, 0-127, so it replaces the
                    // header's fraction.
                    gAbsfx = ((byte3 & 0x03) << 5) + ((byte4 & 0xf8) >> 3);

                    if ((byte4 & 0x04) == 0x04) {
                        gAbsYM = gAbsY + ((byte4 & 0x03) << 6) + ((byte5 & 0xfc) >> 2);
                    } else if ((byte4 & 0x04) == 0x00) {
                        gAbsYM = gAbsY - (((byte4 & 0x03) << 6) + ((byte5 & 0xfc) >> 2));
                    }
                    gAbsfy = ((byte5 & 0x03) << 5) + ((byte6 & 0xf8) >> 3);

                    angle = ((byte6 & 0x07) << 6) + ((byte7 & 0xfc) >> 2);
                    force = ((byte7 & 0x03) << 8) + (byte8 & 0xff);
                    timelong = byte9;

                    // Only the first zero-force frame after a pen-down is reported as Pen Up.
                    // Later zero-force frames stay valid as Pen Move with force 0, and
                    // penStrokeDot does not emit those.
                    if (force == 0) {
                        if (!gbPenUpGot) {
                            gbPenUpGot = true;
                            penSt = "Pen Up";
                        } else {
                            bValidate = true;
                        }
                    }

                } else if ((byte2 & 0xf0) == 0x70) {
                    // Updates angle, force and time only. bValidate stays true, so the dot reuses
                    // the last gAbsXM/gAbsYM.
                    bOID4 = false;
                    timelong = byte9;
                    angle = ((byte6 & 0x07) << 6) + ((byte7 & 0xfc) >> 2);
                    force = ((byte7 & 0x03) << 8) + (byte8 & 0xff);
                } else if ((byte2 & 0xf0) == 0x40) {
                    bOID4 = false;
                } else if ((byte2 & 0xf0) == 0x80) {
                    bOID4 = true;
                } else if ((byte2 & 0xf0) == 0xa0) {
                    bOID4 = true;
                    if ((byte2 & 0x04) == 0x04) {
                        gAbsXM = gAbsX + ((byte2 & 0x03) << 6) + ((byte3 & 0xfc) >> 2);
                    } else if ((byte2 & 0x04) == 0x00) {
                        gAbsXM = gAbsX - (((byte2 & 0x03) << 6) + ((byte3 & 0xfc) >> 2));
                    }
                    gAbsfx = ((byte3 & 0x03) << 5) + ((byte4 & 0xf8) >> 3);

                    if ((byte4 & 0x04) == 0x04) {
                        gAbsYM = gAbsY + ((byte4 & 0x03) << 6) + ((byte5 & 0xfc) >> 2);
                    } else if ((byte4 & 0x04) == 0x00) {
                        gAbsYM = gAbsY - (((byte4 & 0x03) << 6) + ((byte5 & 0xfc) >> 2));
                    }
                    gAbsfy = ((byte5 & 0x03) << 5) + ((byte6 & 0xf8) >> 3);

                    angle = ((byte6 & 0x07) << 6) + ((byte7 & 0xfc) >> 2);
                    force = ((byte7 & 0x03) << 8) + (byte8 & 0xff);
                    timelong = byte9;
                    if (force == 0) {
                        penSt = "Pen Up";
                    }

                } else if ((byte2 & 0xf0) == 0xb0) {
                    // Frames with force are dropped. The first zero-force frame closes the stroke
                    // at a point extrapolated from the last two accepted points, 2*p2 - p1, split
                    // into a whole unit and a 1/128 fraction. Example: gx1 100.5 and gx2 101.0
                    // give 101.5, so gAbsXMX is 10150, gAbsXM is 101 and the fraction is 50 * 128
                    // / 100 = 64.
                    bOID4 = true;

                    timelong = byte9;
                    angle = ((byte6 & 0x07) << 6) + ((byte7 & 0xfc) >> 2);
                    force = ((byte7 & 0x03) << 8) + (byte8 & 0xff);

                    if (force > 0) {
                        bValidate = false;
                    } else if (force == 0) {
                        penSt = "Pen Up";
                        if (!gbPenUpGot) {
                            gbPenUpGot = true;

                            bValidate = true;

                            gMUpX = 2 * gx2 - gx1;
                            gMUpY = 2 * gy2 - gy1;

                            int gAbsXMX = (int) (gMUpX * 100);
                            gAbsXM = gAbsXMX / 100;
                            int m = gAbsXMX % 100;
                            gAbsfx = (m * 128) / 100;

                            int gAbsYMY = (int) (gMUpY * 100);
                            gAbsYM = gAbsYMY / 100;
                            int n = gAbsYMY % 100;
                            gAbsfy = (n * 128) / 100;

                        } else {
                            bValidate = false;
                        }
                    }
                }
                break;

            default:
                break;
        }

        Log.i(TAG, "-------bValidate-------" + bValidate + "=====Force=====" + force+""+bOID4);

        // Positions are tracked as whole units plus fraction/128.
        if (bValidate) {
            switch (penSt) {
                // Both stored points start at the down point, so a pen-up straight after it sees a
                // zero-length previous step.
                case "Pen Down":
                    gx2 = gAbsXM + (gAbsfx / 128.0f);
                    gy2 = gAbsYM + (gAbsfy / 128.0f);
                    gx1 = gx2;
                    gy1 = gy2;
                    break;
                case "Pen Move":
                    gx1 = gx2;
                    gy1 = gy2;
                    gx2 = gAbsXM + (gAbsfx / 128.0f);
                    gy2 = gAbsYM + (gAbsfy / 128.0f);
                    break;
                // The reported pen-up point is replaced by the extrapolated point in two cases:
                // when its direction from (gx1, gy1) differs from the last step's by more than 30
                // degrees, or when its distance from (gx2, gy2) is more than three times the last
                // step. Example: p1 (0,0), p2 (1,0) and up (1,5) give angles 0 and 78, so the up
                // point becomes (2,0). A point of (0,0) is left unchanged.
                case "Pen Up":
                    Log.i(TAG, "" + gAbsXM + ", " + gAbsfx + ", " + gAbsYM + ", " + gAbsfy);
                    if (gAbsXM != 0 || gAbsYM != 0) {
                        gx3 = gAbsXM + (gAbsfx / 128.0f);
                        gy3 = gAbsYM + (gAbsfy / 128.0f);

                        if (AngleDifferent(PointsAngle(gx1, gy1, gx2, gy2), PointsAngle(gx1, gy1, gx3, gy3)) > 30) {
                            gMUpX = 2 * gx2 - gx1;
                            gMUpY = 2 * gy2 - gy1;

                            int gAbsXMX = (int) (gMUpX * 100);
                            gAbsXM = gAbsXMX / 100;
                            int m = gAbsXMX % 100;
                            gAbsfx = (m * 128) / 100;

                            int gAbsYMY = (int) (gMUpY * 100);
                            gAbsYM = gAbsYMY / 100;
                            int n = gAbsYMY % 100;
                            gAbsfy = (n * 128) / 100;
                        } else {
                            double len0 = Math.sqrt((gx2 - gx1) * (gx2 - gx1) + (gy2 - gy1) * (gy2 - gy1));
                            double len1 = Math.sqrt((gx3 - gx2) * (gx3 - gx2) + (gy3 - gy2) * (gy3 - gy2));
                            if ((len1 / len0) > 3) {
                                gMUpX = 2 * gx2 - gx1;
                                gMUpY = 2 * gy2 - gy1;

                                int gAbsXMX = (int) (gMUpX * 100);
                                gAbsXM = gAbsXMX / 100;
                                int m = gAbsXMX % 100;
                                gAbsfx = (m * 128) / 100;

                                int gAbsYMY = (int) (gMUpY * 100);
                                gAbsYM = gAbsYMY / 100;
                                int n = gAbsYMY % 100;
                                gAbsfy = (n * 128) / 100;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // The flat position is cut into cells of 221 by 217 units, 74 cells per row. The cell
            // index becomes the book (high byte) and page (low byte), and the remainders become
            // the in-cell X and Y. Example: gAbsXM 500 and gAbsYM 300 give index 2 + 1 * 74 = 76,
            // so book 0, page 76, XI 58 and YI 83. penStrokeDot reverses this.
            if (!bOID4) {
                int gFindex = gAbsXM / 221 + (gAbsYM / 217) * 74;
                int BookID3 = gFindex / 256;
                int PageID3 = gFindex % 256;
                int XI = gAbsXM % 221;
                int YI = gAbsYM % 217;
                g_CompressData[0] = (byte) timelong;
                g_CompressData[1] = (byte) BookID3;
                g_CompressData[2] = (byte) PageID3;
                g_CompressData[3] = (byte) XI;
                g_CompressData[4] = (byte) gAbsfx;
                g_CompressData[5] = (byte) YI;
                g_CompressData[6] = (byte) gAbsfy;
                // Force is split into a low and a high byte; penStrokeDot reads it back as (high
                // << 8) + low. Example: 700 gives 188 and 2.
                g_CompressData[7] = (byte) (force % 256);
                g_CompressData[8] = (byte) (force / 256);
                g_CompressData[9] = (byte) ((0x00 & 0x80) >> 7);
                g_CompressData[10] = (byte) 0x00;
                g_CompressData[11] = (byte) 0x00;
                g_CompressData[12] = (byte) 0x00;
                g_CompressData[13] = (byte) 0x00;
                g_CompressData[14] = (byte) 0x00;
                g_CompressData[15] = (byte) (angle % 256);
                g_CompressData[16] = (byte) (angle / 256);
            } else {
                int BID3 = gSID * 1024 + gBID;
                g_CompressData[0] = (byte) timelong;
                g_CompressData[1] = (byte) (BID3 / 256);
                g_CompressData[2] = (byte) gOID;
                g_CompressData[3] = (byte) (BID3 % 256);
                g_CompressData[4] = (byte) gPID;
                g_CompressData[5] = (byte) (gAbsXM % 256);
                g_CompressData[6] = (byte) (gAbsXM / 256);
                g_CompressData[7] = (byte) gAbsfx;
                g_CompressData[8] = (byte) (gAbsYM % 256);
                g_CompressData[9] = (byte) (gAbsYM / 256);
                g_CompressData[10] = (byte) gAbsfy;
                g_CompressData[11] = (byte) (force % 256);
                g_CompressData[12] = (byte) (force / 256);
                g_CompressData[13] = (byte) offTime;
                g_CompressData[14] = (byte) 0x00;
                g_CompressData[15] = (byte) 0x00;
                g_CompressData[16] = (byte) 0x00;
                g_CompressData[17] = (byte) 0x00;
                g_CompressData[18] = (byte) 0x00;
                g_CompressData[19] = (byte) (angle % 256);
                g_CompressData[20] = (byte) (angle / 256);
            }
            penStrokeDot(g_CompressData, realtime, bOID4);
        }
    }

    /**
     * Direction from the first point to the second in whole degrees, from -180 to 180, computed
     * with atan2. It is only used to compare two directions.
     */
    private int PointsAngle(float x1, float y1, float x2, float y2) {
        double lenA = x2 - x1;
        double lenB = y2 - y1;

        double lenC = Math.atan2(lenB, lenA);
        lenC = lenC / Math.PI * 180.0f;
        return (int) lenC;
    }

    /**
     * Called for each completed command write, whatever its status. It reports 0 on GATT_SUCCESS
     * and otherwise the code from getErrorCode for the command byte. Writes whose first byte is
     * 0xc0 or 0xc2 also get their own result callbacks.
     */
    @Override
    public void onWriteDataSuccess(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        int cmd = (int) (value[0] & 0xff);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            pensignal.onWriteCmdResult(0);
        } else {
            int localStatus = getErrorCode(cmd, status);
            pensignal.onWriteCmdResult(localStatus);
        }
        if ((int) (value[0] & 0xff) == 0xc0) {
            Log.i(TAG, "onOfflineDataListCmdResult status -------->" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                pensignal.onOfflineDataListCmdResult(true);
            } else {
                pensignal.onOfflineDataListCmdResult(false);
            }
        } else if ((int) (value[0] & 0xff) == 0xc2) {
            Log.i(TAG, "onDownloadOfflineProgress status -------->" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                pensignal.onDownOfflineDataCmdResult(true);
            } else {
                pensignal.onDownOfflineDataCmdResult(false);
            }
        }
    }

    @Override
    public void onWriteDataFailure(BLEException exception) {

    }

    // Maps the written command byte to the error code reported for a failed write
    private int getErrorCode(int cmd, int status) {
        // Returns -1 when status is 0 or when the command byte is not listed. Casting both sides
        // to byte lets the unsigned cmd (0-255) match the case labels.
        int nErrorCode = -1;
        if (status != 0) {
            switch ((byte) cmd) {
                case (byte) 0xa0:
                    nErrorCode = 0;
                    break;
                case (byte) 0xa2:
                    nErrorCode = 48;
                    break;
                case (byte) 0xa4:
                    nErrorCode = 1;
                    break;
                case (byte) 0xa6:
                    nErrorCode = 3;
                    break;
                case (byte) 0xa8:
                    nErrorCode = 6;
                    break;
                case (byte) 0xaa:
                    nErrorCode = 4;
                    break;
                case (byte) 0xac:
                    nErrorCode = 49;
                    break;
                case (byte) 0xb0:
                    nErrorCode = 16;
                    break;
                case (byte) 0xb2:
                    nErrorCode = 50;
                    break;
                case (byte) 0xb4:
                    nErrorCode = 51;
                    break;
                case (byte) 0xb6:
                    nErrorCode = 7;
                    break;
                case (byte) 0xb8:
                    nErrorCode = 8;
                    break;
                case (byte) 0xba:
                    nErrorCode = 52;
                    break;
                case (byte) 0xbc:
                    nErrorCode = 9;
                    break;
                case (byte) 0xbe:
                    nErrorCode = 53;
                    break;
                case (byte) 0xc0:
                    nErrorCode = 80;
                    break;
                case (byte) 0xc2:
                    nErrorCode = 81;
                    break;
                case (byte) 0xc6:
                    nErrorCode = 83;
                    break;
                case (byte) 0xc8:
                    nErrorCode = 84;
                    break;
                case (byte) 0xd0:
                    nErrorCode = 19;
                    break;
                case (byte) 0xd2:
                    nErrorCode = 54;
                    break;
                case (byte) 0xd4:
                    nErrorCode = 23;
                    break;
                case (byte) 0xd6:
                    nErrorCode = 55;
                    break;
                case (byte) 0xda:
                    nErrorCode = 17;
                    break;
                case (byte) 0xdc:
                    nErrorCode = 18;
                    break;
                case (byte) 0xe4:
                    nErrorCode = 20;
                    break;
                case (byte) 0xe6:
                    nErrorCode = 21;
                    break;
                case (byte) 0xe8:
                    nErrorCode = 56;
                    break;
                case (byte) 0xea:
                    nErrorCode = 22;
                    break;
                case (byte) 0xec:
                    nErrorCode = 24;
                    break;
                case (byte) 0xee:
                    nErrorCode = 57;
                    break;
                default:
                    break;
            }
        }
        return nErrorCode;
    }

    @Override
    public void onWriteDescriptorSuccess(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onWriteDescriptorFailure(BLEException exception) {

    }

    /**
     * Connection callbacks from BLEGattCallback; connect attaches this listener to the callback
     * before any GATT operation starts.
     */
    private OnBLEConnectListener BLEConnectListener = new OnBLEConnectListener() {

        // Only service discovery starts here. Notifications and commands wait for
        // onServicesDiscovered, since the characteristics are not known before then.
        @Override
        public void onConnectSuccess(BluetoothGatt gatt, int status, int newState) {

            pensignal.onConnected();
            gatt.discoverServices();
        }
        // Closes the connection of the current pen (curMac). onDisconnected is reported only when
        // the failing device is that pen, with the MACs compared case-insensitively.
        @Override
        public void onConnectFailure(BluetoothGatt gatt, BLEException exception, int status) {
            if (gatt != null)
                disconnect(curMac);
            if (gatt != null && gatt.getDevice().getAddress().toUpperCase().equals(curMac.toUpperCase())) {
                BLELogUtil.e(TAG, "onConnectFailure");
                pensignal.onDisconnected();
            }
        }

        // Enables stroke notifications at once, then posts the remaining steps 300-500 ms apart on
        // mDelayHandler. Android's BluetoothGatt handles one operation at a time and refuses a new
        // write while one is pending, so the delays stop these writes from overlapping. Command
        // notifications are enabled at 500 ms, before the first command at 800 ms, so that its
        // reply is received. The offline list reply at 1200 ms also arrives on the command
        // characteristic.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            setStrokeNotify(curMac);

            if (mDelayHandler != null) {
                mDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG,"setCommandNotify-----");
                        setCommandNotify(curMac);
                    }
                }, 500);

                mDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG,"ReqAdjustRTC-----");
                        ReqAdjustRTC();
                    }
                }, 800);

                mDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ReqPenOffLineDataList();
                    }
                }, 1200);

                mDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG,"setOfflineNotify-----");
                        setOfflineNotify(curMac);
                    }
                }, 1500);

                mDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ReqPenMac();
                    }
                }, 1800);

                mDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ReqPenType();
                    }
                }, 2100);

                mDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ReqPenBattery();
                    }
                }, 2400);
            }
        }
    };

    public boolean isSupportBluetooth() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isSupportBLE() {
        return mApplication.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothEnable() {
        return isSupportBluetooth() ? BluetoothAdapter.getDefaultAdapter().isEnabled() : false;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because init passes the application context, which is not
     * an Activity.
     */
    public void enableBluetooth(Context context) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean isConnect() {
        return bleBluetoothGattPool.isConnect(curMac);
    }

    public boolean isConnect(String mac) {
        return bleBluetoothGattPool.isConnect(mac);
    }

    public void setTQLPenSignalListener(TQLPenSignal tqlPenSignal) {
        pensignal = tqlPenSignal;
    }

    /**
     * Returns 0 when Bluetooth and BLE are present, 30001 when there is no adapter, and 30002 when
     * BLE is missing. A disabled adapter only triggers the enable prompt and still returns 0, so
     * Bluetooth may still be off when this returns.
     */
    public int init() {

        int code = 0;
        if (isSupportBluetooth()) {
            if (isSupportBLE()) {
                if (!isBluetoothEnable()) {
                    enableBluetooth(mApplication.getApplicationContext());
                }
            } else {
                code = 30002;
                BLELogUtil.d(TAG, "No Suppert BLE");
            }
        } else {
            code = 30001;
            BLELogUtil.d(TAG, "No Suppert Bluetooth");
        }

        return code;
    }

    /**
     * Uses a 10,000 ms scan window.
     */
    public void FindAllDevices(BLEScanner.OnBLEScanListener callback) {
        FindAllDevices(10000, callback);
    }

    /**
     * Scans for devices until the given timeout.
     * @param timeOut scan time in milliseconds
     * @param callback scan result listener
     */
    public void FindAllDevices(int timeOut, BLEScanner.OnBLEScanListener callback) {
        // The BLEScanner is created once; each later call replaces its listener and timeout before
        // starting the scan again. Below API 21, the legacy startLeScan forwards results through
        // mLeScanCallback to appScanCallBack, and a runnable posted on mDelayHandler stops the
        // scan after timeOut ms.
        if (isSupBle) {
            if (bleScanner == null) {
                bleScanner = new BLEScanner(timeOut, callback);
            }
            bleScanner.setOnBLEScanListener(callback);
            bleScanner.setTimeout(timeOut);
            bleScanner.startScan();
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                BLELogUtil.d(TAG, "Scan for Android 4.4");
                appScanCallBack = callback;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                // The timeout runnable is not cancelled by stopFindAllDevices, so it still fires
                // after an early stop.
                mDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BLELogUtil.e(TAG, "Scan TimeOut Stop");
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                }, timeOut);
            }
        }
    }

    public void stopFindAllDevices() {
        if (isSupBle) {
            if (bleScanner != null) {
                bleScanner.stopScan();
            }
        } else {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(null);
            }
        }
    }

    /**
     * Opens or creates whiteList.db in the external storage root, creates the table if needed, and
     * inserts the MAC unless bIsExists finds it. That comparison is case-sensitive. With
     * synchronous mode off, SQLite does not wait for each write to reach storage.
     */
    public void addAdrressToWhiteList(String deviceMac) {

        String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "";
        BLEFileUtil.makeRootDirectory(baseDir);
        db = SQLiteDatabase.openOrCreateDatabase(baseDir + "/whiteList.db", null);
        db.execSQL("PRAGMA synchronous = OFF;");
        this.createTable(db, true);
        Boolean bisexists = this.bIsExists(db, deviceMac);
        if (!bisexists) {
            ContentValues values = new ContentValues();
            values.put("mac", deviceMac);
            if (db != null) {
                db.insert("whiteList", null, values);
                db.close();
            }
        }
    }

    /**
     * Deletes every row holding exactly this MAC, only when bIsExists finds it first.
     */
    public void removeAdrressFromWhiteList(String deviceMac) {
        String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "";
        BLEFileUtil.makeRootDirectory(baseDir);
        db = SQLiteDatabase.openOrCreateDatabase(baseDir + "/whiteList.db", null);
        db.execSQL("PRAGMA synchronous = OFF;");
        this.createTable(db, true);
        Boolean bisexists = this.bIsExists(db, deviceMac);
        if (bisexists) {
            if (db != null) {
                db.delete("whiteList", "mac = ?", new String[]{deviceMac});
                db.close();
            }
        }
    }

    /**
     * Stops scanning, then reuses the pooled callback and GATT for this MAC. With no pooled GATT,
     * it opens a new connection, registers this object for writes and notifications, and stores
     * the pair in the pool; if the connection returns null it reports onDisconnected and returns
     * false. With a pooled GATT, it calls gatt.connect() to reconnect and returns that result.
     */
    public boolean connect(String macAddress) {
        stopFindAllDevices();
        BLEGattCallback gattCallback = bleBluetoothGattPool.getBluetoothGattCallback(macAddress);
        if (gattCallback == null) {
            gattCallback = new BLEGattCallback();
        }
        // The connect listener is attached before connecting, so the first state change already
        // reaches BLEConnectListener.
        gattCallback.setOnBLEConnectListener(BLEConnectListener);
        BluetoothGatt gatt = bleBluetoothGattPool.getBluetoothGatt(macAddress);
        Log.i(TAG,"bleScanner======bluetoothGatt====" + gatt);
        if (gatt == null) {
            try {
                gatt = new BLEConnect().connect(mApplication.getApplicationContext(), macAddress, gattCallback);
                if (gatt == null) {
                    pensignal.onDisconnected();
                    return false;
                } else {
                    // curMac changes only once a GATT exists, so a failed attempt leaves commands
                    // addressed to the previous pen.
                    curMac = macAddress;
                }
                gattCallback.setOnBLEWriteDataListener(this);
                gattCallback.setOnBLEReceiveDataListener(this);
                bleBluetoothGattPool.setBluetoothGatt(macAddress, gatt, gattCallback);
            } catch (Exception e) {
                Log.e(TAG, "connect gatt not null----" + e.toString());
            }
        } else {
            // On reconnection the pool already holds a callback with this object's listeners, so
            // only curMac needs to change.
            curMac = macAddress;
            Boolean connect = false;
            try {
                connect = gatt.connect();
            } catch (Exception e) {
                Log.e(TAG, "==connect else==" + e.toString());
            }
            return connect;
        }
        return true;
    }

    /**
     * Works like connect, but first consults the white list. A MAC that is not yet listed is added
     * only if bleScanner.bCanConnect approves it; otherwise the call reports onDisconnected and
     * returns false. If there is no scanner yet, the check is skipped and the MAC is not added.
     */
    public boolean connectWithPairing(String macAddress) {
        stopFindAllDevices();
        try {
            String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "";
            BLEFileUtil.makeRootDirectory(baseDir);
            db = SQLiteDatabase.openOrCreateDatabase(baseDir + "/whiteList.db", null);
            db.execSQL("PRAGMA synchronous = OFF;");
            this.createTable(db, true);
            // A NullPointerException anywhere in the white-list step is logged, and the connection
            // then proceeds as in connect.
            Boolean bisexists = this.bIsExists(db, macAddress);
            if (!bisexists) {
                if (bleScanner != null) {
                    if (bleScanner.bCanConnect(macAddress)) {
                        this.insert(db, macAddress, true);
                    } else {
                        pensignal.onDisconnected();
                        return false;
                    }
                }
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "query whiteList failure..." + e.toString());
        }
        BLEGattCallback gattCallback = bleBluetoothGattPool.getBluetoothGattCallback(macAddress);
        if (gattCallback == null) {
            gattCallback = new BLEGattCallback();
        }
        gattCallback.setOnBLEConnectListener(BLEConnectListener);
        BluetoothGatt gatt = bleBluetoothGattPool.getBluetoothGatt(macAddress);
        if (gatt == null) {
            try {
                gatt = new BLEConnect().connect(mApplication.getApplicationContext(), macAddress, gattCallback);
                if (gatt == null) {
                    pensignal.onDisconnected();
                    return false;
                } else {
                    curMac = macAddress;
                }
                gattCallback.setOnBLEWriteDataListener(this);
                gattCallback.setOnBLEReceiveDataListener(this);
                bleBluetoothGattPool.setBluetoothGatt(macAddress, gatt, gattCallback);
            } catch (Exception e) {
                Log.e(TAG, "connect gatt not null----" + e.toString());
            }
        } else {
            curMac = macAddress;
            Boolean connect = false;
            try {
                connect = gatt.connect();
            } catch (Exception e) {
                Log.e(TAG, "==connect else==" + e.toString());
            }
            return connect;
        }
        return true;
    }

    /**
     * Synchronized on this instance, so a disconnect from the failure callback and one from the
     * app run one after the other.
     */
    public synchronized void disconnect(String macAddress) {
        bleBluetoothGattPool.disconnectGatt(macAddress);
    }

    /**
     * Computes a second count from the current time and a second parsed date, and sends it to the
     * pen as its clock via setPenRtc. Any exception is logged and nothing is sent.
     */
    public void ReqAdjustRTC() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strData = formatter.format(new Date());
        try {

            Date startDate = formatter.parse(strData);
            Date endDate = formatter.parse("");

            long nTimeCha = startDate.getTime() - endDate.getTime();
            long nSeconds = nTimeCha / (1000);

            setPenRtc(nSeconds);

        } catch (Exception ex) {
            Log.e(TAG, "error:" + ex.getMessage());
        }
    }

    /**
     * Each single getter clears bIsReqAllStatus first, so its reply goes to the per-item callback
     * and is not consumed by a running full-status chain.
     */
    public void getPenName() {
        bIsReqAllStatus = false;
        ReqPenName();
    }

    public void getPenBTFirmVersion() {
        bIsReqAllStatus = false;
        ReqPenFirmware();
    }

    public void getPenMcuFirmVersion() {
        bIsReqAllStatus = false;
        ReqMCUPenFirmware();
    }

    public void getPenMac() {
        bIsReqAllStatus = false;
        ReqPenMac();
    }

    public void getPenPowerStatus() {
        bIsReqAllStatus = false;
        ReqPenBattery();
    }

    public void getPenRtc() {
        bIsReqAllStatus = false;
        ReqPenTime();
    }

    public void getPenAutoShutDownTime() {
        bIsReqAllStatus = false;
        ReqPenAutoOffTime();
    }

    public void getPenUsedMemory() {
        bIsReqAllStatus = false;
        ReqPenUsedMem();
    }

    public void getPenAutoPowerOnMode() {
        bIsReqAllStatus = false;
        ReqPenAutoOnMode();
    }

    public void getPenBeepMode() {
        bIsReqAllStatus = false;
        ReqPenBeep();
    }

    public void getPenSensitivityConfig() {
        bIsReqAllStatus = false;
        ReqPenSensitivity();
    }

    public void getPenLedConfig() {
        bIsReqAllStatus = false;
        ReqPenLED();
    }

    public void getPenCustomerID() {
        bIsReqAllStatus = false;
        ReqCustomerID();
    }

    public void getPenType() {
        bIsReqAllStatus = false;
        ReqPenType();
    }

    public void getPenDotType() {
        bIsReqAllStatus = false;
        ReqPenDotType();
    }

    public void getPenRowDataType() {
        bIsReqAllStatus = false;
        ReqPenDataType();
    }

    public void getPenEnableLED() {
        bIsReqAllStatus = false;
        ReqPenEnableLED();
    }

    public void getPenOfflineDataList() {
        BLELogUtil.d(TAG, "Check Pen Offline data Count...");
        bIsReqAllStatus = false;
        ReqPenOffLineDataList();
    }

    /**
     * Starts the reply chain in penNotifyCommand, which requests in turn: MAC, name, Bluetooth
     * firmware, time, battery, used memory, auto power-on, beep, auto-off time, MCU firmware,
     * customer ID, sensitivity, LED enable and LED config. Each reply stores its value in status
     * and requests the next item. The LED config reply ends the chain and delivers status through
     * onReceivePenAllStatus. Calling a single getter while the chain runs stops it.
     */
    public void getPenAllStatus() {
        req_step = 20;
        BLELogUtil.d(TAG, "Strat Get Pen Status...");
        bIsReqAllStatus = true;
        ReqPenMac();
    }

    public void setPenName(String penName) {
        bIsReqAllStatus = false;
        WritePenName(penName);
    }

    public void setPenRtc(long ntimes) {
        bIsReqAllStatus = false;
        WritePenTime(ntimes);
    }

    /**
     * Unlike setPenName and setPenRtc, these setters leave bIsReqAllStatus unchanged.
     */
    public void setPenAutoPowerOnMode(Boolean mode) {
        WritePenAutoOnMode(mode);
    }

    public void setPenBeepMode(Boolean mode) {
        WritePenBeep(mode);
    }

    public void setPenAutoShutDownTime(short shutDonwTime) {
        WritePenAutoOffTime(shutDonwTime);
    }

    public void setPenFactoryReset() {
        WritePenFactoryRst();
    }

    public void setPenSensitivity(short sensitivity_value) {
        WritePenSensitivity(sensitivity_value);
    }

    public void setPenLedConfig(int config) {
        WritePenLED(config);
    }

    private void setPenCustomerId(int nCustomerID, int nPenID) {
        WriteCustomerID(nCustomerID, nPenID);
    }

    public void setPenDotType(byte nType) {
        writePenDotType(nType);
    }

    public void setPenEnableLED(Boolean mode) {
        writePenEnableLED(mode);
    }

    private void setPenPointPara() {
        writePenPointPara();
    }

    public void setOTAModel() {
        writePenOTA();
    }

    /**
     * True sends 0 and false sends 1; see writeChangeAppLED.
     */
    public void setPenHandwritingColor(Boolean mode) {
        writeChangeAppLED(mode);
    }

    public void setPenConfirmRecOfflineData(boolean mode) {
        WritePenOffLineConfirm(mode);
    }

    /**
     * True starts the offline upload and re-enables recording of offline packets. False asks the
     * pen to stop, and recording only stops when the 0xc4 notification confirms it.
     */
    public void ReqOfflineDataTransfer(boolean mode) {
        BLELogUtil.d(TAG, "Start/Stop transfer:" + mode);
        WritePenOffLineTransfer(mode);
    }
    /**
     * Asks the pen to delete its offline data. A success reply (0xc9) clears offLineList and
     * gOfflineNum.
     */
    public void RemoveOfflineData() {
        BLELogUtil.d(TAG, "UpLoad Offline data Success...");
        DeleteOfflineData();
    }
    /**
     * Acts only when connect has already pooled a callback for this MAC. A failed write is passed
     * on to onWriteDescriptorFailure.
     */
    public void writeDescriptor(String macAddress, String serviceUUID, String characteristicUUID, String descriptorUUID) {
        BLEGattCallback gattCallback = bleBluetoothGattPool.getBluetoothGattCallback(macAddress);
        if (gattCallback != null) {
            gattCallback.setOnBLEWriteDescriptorListener(PenCommAgent.this);
            BLEWriteDescriptor bleWriteDescriptor = new BLEWriteDescriptor();
            boolean isSuccess = bleWriteDescriptor.writeDescriptor(bleBluetoothGattPool.getBluetoothGatt(macAddress), serviceUUID, characteristicUUID, descriptorUUID);
            if (!isSuccess) {
                onWriteDescriptorFailure(new BLEException(""));
            }
        }
    }

    /**
     * A single BLEWriteData is created on first use and reused for every write, with this object
     * as its write listener. The write targets the GATT pooled for macAddress, which may be null
     * before connect.
     */
    public void writeData(String macAddress, String serviceUUID, String characteristicUUID, byte[] datas) {
        BLEGattCallback gattCallback = bleBluetoothGattPool.getBluetoothGattCallback(macAddress);
        BLELogUtil.d(TAG,"writeData ...");
        if (bleWriteData == null) {
            bleWriteData = new BLEWriteData(PenCommAgent.this);
        }
        BLELogUtil.d(TAG,"writeData1");
        bleWriteData.setOnBLEWriteDataListener(PenCommAgent.this);
        bleWriteData.setOnBLEWriteDataListener(PenCommAgent.this);
        BLELogUtil.d(TAG,"writeData2");
        bleWriteData.writeData(bleBluetoothGattPool.getBluetoothGatt(macAddress), gattCallback, serviceUUID, characteristicUUID, datas);
        BLELogUtil.d(TAG,"writeData3");
    }

    /**
     * Writes the standard Client Characteristic Configuration Descriptor of the stroke
     * characteristic, which turns on notifications that then reach onReceiveData. The command and
     * offline variants below do the same for their characteristics.
     */
    private void setStrokeNotify(String macAddress) {
        BLELogUtil.d(TAG,"setStrokeNotify ...");
        writeDescriptor(macAddress, Constants.STR_STROKE_SERVICE_UUID, Constants.STR_STROKE_NOTIFY_CHAR_UUID, Constants.STR_DESCRIPTOR_CCCD);
    }

    private void setCommandNotify(String macAddress) {
        BLELogUtil.d(TAG,"setCommandNotify ...");
        writeDescriptor(macAddress, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_NOTIFY_CHAR_UUID, Constants.STR_DESCRIPTOR_CCCD);
    }

    private void setOfflineNotify(String macAddress) {
        BLELogUtil.d(TAG,"setOfflineNotify ...");
        writeDescriptor(macAddress, Constants.STR_OFFLINE_SERVICE_UUID, Constants.STR_OFFLINE_NOTIFY_CHAR_UUID, Constants.STR_DESCRIPTOR_CCCD);
    }
    /**
     * Read requests are two bytes: the command and a payload length of zero. Write commands carry
     * the payload length in byte1, followed by the payload. Replies come back on the command
     * notify characteristic and are handled in penNotifyCommand.
     */
    private void ReqPenName() {
        BLELogUtil.d(TAG,"ReqPenName ...");
        byte[] datas = {Constants.CMD_READ_NAME, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    /**
     * The name is encoded with the platform default charset, and byte1 holds the byte length
     * rather than the character count. Example: "Pen" gives a2 03 50 65 6e.
     */
    private void WritePenName(String penName){
        BLELogUtil.d(TAG,"WritePenName ...");
        byte[] temp = penName.getBytes();
        int size = temp.length;
        byte[] datas = new byte[size + 2];
        datas[0] = (byte) 0xa2;
        datas[1] = (byte)size;
        System.arraycopy(temp, 0, datas, 2, size);
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void ReqPenMac(){
        BLELogUtil.d(TAG,"ReqPenMac ...");
        byte[] datas = {Constants.CMD_READ_MAC, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void ReqPenFirmware(){
        BLELogUtil.d(TAG,"ReqPenFirmware ...");

        byte[] datas = {Constants.CMD_READ_FIRMWARE, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void ReqMCUPenFirmware(){
        BLELogUtil.d(TAG,"ReqPenMCUFirmware ...");
        byte[] datas = {Constants.CMD_MCUFIRMWARE, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void ReqPenBattery(){
        BLELogUtil.d(TAG,"ReqPenBattery ...");
        byte[] datas = {Constants.CMD_READ_BATTERY, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void ReqPenTime() {
        BLELogUtil.d(TAG,"ReqPenTime ...");

        byte[] datas = {Constants.CMD_READ_TIME, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    /**
     * Sends the low 32 bits of the value, little-endian. Example: 0x01020304 gives the bytes 04 03
     * 02 01.
     */
    private void WritePenTime(long sTime) {
        BLELogUtil.d(TAG,"WritePenTime ...");

        byte[] datas = {Constants.CMD_WRITE_TIME, 4, (byte) sTime, (byte) (sTime >> 8), (byte) (sTime >> 16), (byte) (sTime >> 24)};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void ReqPenAutoOffTime() {
        BLELogUtil.d(TAG,"ReqPenAutoOffTime ...");
        byte[] datas = {Constants.CMD_READ_AUTOOFFTIME, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    /**
     * Sends two bytes, low byte first. Example: 300 gives 2c 01.
     */
    private void WritePenAutoOffTime(int sTime) {
        BLELogUtil.d(TAG,"WritePenAutoOffTime ...");

        byte[] datas = {Constants.CMD_WRITE_AUTOOFFTIME, 2, (byte) sTime, (byte) (sTime >> 8)};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void WritePenFactoryRst() {
        BLELogUtil.d(TAG,"WritePenFactoryRst ...");
        byte[] datas = {Constants.CMD_WRITE_FACTORYRESET, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void ReqPenUsedMem() {
        BLELogUtil.d(TAG,"");
        byte[] datas = {Constants.CMD_READ_USEDMEM, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void ReqPenAutoOnMode() {
        BLELogUtil.d(TAG,"ReqPenAutoOnMode ...");
        byte[] datas = {Constants.CMD_READ_AUTOONMODE, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    /**
     * The one-byte payload is 1 for on and 0 for off; the beep and LED-enable writers use the same
     * layout.
     */
    private void WritePenAutoOnMode(boolean nMode) {
        BLELogUtil.d(TAG,"WritePenAutoOnMode ..." + nMode);

        byte[] datas = new byte[3];
        datas[0] = (byte) 0xba;
        datas[1] = (byte) 0x01;
        if (nMode) {
            datas[2] = (byte) 0x01;
        } else {
            datas[2] = (byte) 0x00;
        }
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void ReqPenBeep() {
        BLELogUtil.d(TAG,"ReqPenBeep ...");

        byte[] datas = {Constants.CMD_READ_BEEP, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void WritePenBeep(boolean nMode) {
        BLELogUtil.d(TAG,"WritePenBeep ..." + nMode);

        byte[] datas = new byte[3];
        datas[0] = (byte) 0xbe;
        datas[1] = (byte) 0x01;
        if (nMode) {
            datas[2] = (byte) 0x01;
        } else {
            datas[2] = (byte) 0x00;
        }
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void ReqPenSensitivity() {
        BLELogUtil.d(TAG,"ReqPenSensitivity ...");
        byte[] datas = {Constants.CMD_READ_SENSITIVITY, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    /**
     * Only the low byte of the value is sent.
     */
    private void WritePenSensitivity(int sValue) {
        BLELogUtil.d(TAG,"WritePenSensitivity ..." + sValue);

        byte[] datas = {Constants.CMD_WRITE_SENSITIVITY, 1, (byte) sValue};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void ReqPenLED() {
        BLELogUtil.d(TAG,"");
        byte[] datas = {Constants.CMD_READ_LED, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    public void ReqCustomerID() {
        BLELogUtil.d(TAG,"ReqCustomerID ...");
        byte[] datas = {Constants.CMD_CUSTOMER_ID, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void ReqPenType() {
        BLELogUtil.d(TAG,"ReqPenType ...");
        byte[] datas = {Constants.READ_PEN_TYPE, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void writePenDotType(byte nType) {
        BLELogUtil.d(TAG,"writePenDotType ..." + nType);

        byte[] datas = {Constants.WRITE_PEN_DATATYPE, 1, nType};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void writePenEnableLED(Boolean nMode) {
        BLELogUtil.d(TAG,"writePenEnableLED ..." + nMode);
        byte[] datas = new byte[3];
        datas[0] = (byte) 0xee;
        datas[1] = (byte) 0x01;
        if (nMode) {
            datas[2] = (byte) 0x01;
        } else {
            datas[2] = (byte) 0x00;
        }
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    /**
     * The flag is inverted on the wire: true sends 0 and false sends 1.
     */
    private void writeChangeAppLED(Boolean nMode) {
        BLELogUtil.d(TAG,"writeChangeAppLED ..." + nMode);
        byte[] datas = new byte[3];
        datas[0] = (byte) 0xf1;
        datas[1] = (byte) 0x01;
        if (nMode) {
            datas[2] = (byte) 0x0;
        } else {
            datas[2] = (byte) 0x01;
        }
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void writePenPointPara() {
        BLELogUtil.d(TAG,"writePenPointPara ...");

        byte[] datas = {Constants.WRITE_PENPOINT_PARA, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void writePenOTA() {
        BLELogUtil.d(TAG,"");
        byte[] datas = {Constants.WRITE_OTA_PARA, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void ReqPenDataType() {
        BLELogUtil.d(TAG,"ReqPenDataType ...");
        byte[] datas = {Constants.READ_PEN_DATATYPE, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void ReqPenEnableLED() {
        BLELogUtil.d(TAG,"ReqPenEnableLED ...");
        byte[] datas = {Constants.READ_PENENABLE_LED, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void ReqPenDotType() {
        BLELogUtil.d(TAG,"ReqPenDotType ...");
        byte[] datas = {Constants.READ_PEN_DOTTYPE, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    /**
     * Sends two 16-bit values, each low byte first. Example: customer 4660 and pen 1 give 34 12 01
     * 00.
     */
    private void WriteCustomerID(int nCUStomerID, int nPenID) {
        BLELogUtil.d(TAG,"WriteCustomerID ..." + nCUStomerID + "," + nPenID);
        byte[] datas = {Constants.CMD_WRITE_CUSTOMERID, 4, (byte) nCUStomerID, (byte) (nCUStomerID >> 8), (byte) nPenID, (byte) (nPenID >> 8)};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void ReqOID3Format() {
        BLELogUtil.d(TAG,"");
        byte[] datas = {Constants.CMD_READ_OIDFORMAT, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void ReqPenPressure() {
        BLELogUtil.d(TAG,"ReqPenPressure ...");
        byte[] datas = {Constants.CMD_READ_PRESSURE, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void WriteOID3Format(int input1, int input2, int input3) {
        BLELogUtil.d(TAG,"WriteOID3Format ..." + input1 + "," + input2 + "," + input3);
        byte[] datas = {Constants.CMD_WRITE_OIDFORMAT, 3, (byte) input1, (byte) input2, (byte) input3};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void WritePenLED(int config) {
        BLELogUtil.d(TAG,"" + config);
        byte[] datas = {Constants.CMD_WRITE_LED, 1, (byte) config};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    /**
     * The reply (0xc1) sets gOfflineNum, which both progress calculations divide by.
     */
    private void ReqPenOffLineDataList() {
        BLELogUtil.d(TAG,"ReqPenOffLineDataList ...");
        byte[] datas = {Constants.CMD_OFFLINE_INFO, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    /**
     * Starting clears bIsStopOffline so that onReceiveData records packets again. Stopping leaves
     * the flag alone until 0xc4 confirms the stop.
     */
    private void WritePenOffLineTransfer(boolean nMode) {
        BLELogUtil.d(TAG,"WritePenOffLineTransfer ..." + nMode);
        if (nMode) {
            bIsStopOffline = false;
            byte[] datas = {Constants.CMD_WRITE_OFFLINE_UPLOAD, 1, 1};
            writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
        } else {
            byte[] datas = {Constants.CMD_WRITE_OFFLINE_UPLOAD, 1, 0};
            writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
        }
    }

    private void DeleteOfflineData() {
        BLELogUtil.d(TAG,"DeleteOfflineData ...");

        byte[] datas = {Constants.CMD_OFFLINE_DELET, 0};
        writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
    }

    private void WritePenOffLineConfirm(boolean nMode) {
        BLELogUtil.d(TAG,"WritePenOffLineConfirm ..." + nMode);
        if (nMode) {
            byte[] datas = {Constants.CMD_OFFLINE_COMFIRM, 1, 1};
            writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
        } else {
            byte[] datas = {Constants.CMD_OFFLINE_COMFIRM, 1, 0};
            writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, datas);
        }
    }

    /**
     * Formats up to nLength bytes as two-digit lowercase hex, with a colon after each of the first
     * five bytes only. Example: 0a 1b 2c 3d 4e 5f gives "0a:1b:2c:3d:4e:5f", while three bytes
     * give "0a:1b:2c:". Returns null for a null or empty array.
     */
    private String MacBytesToHexString(byte[] szParams, int nLength) {
        StringBuilder szADataStr = new StringBuilder("");
        String szMacStr = null;
        if (szParams != null) {
            if (szParams.length > 0) {
                int nLen = nLength;
                if (nLen >= szParams.length) {
                    nLen = szParams.length;
                }
                for (int i = 0; i < nLen; i++) {
                    String szHex = Integer.toHexString(0xff & szParams[i]);
                    if (szHex.length() < 2) {
                        szADataStr.append(0);
                    }
                    szADataStr.append(szHex);
                    if (i < 5) {
                        szADataStr.append(":");
                    }
                }

                szMacStr = szADataStr.toString();
                return szMacStr;
            }
        }
        return szMacStr;

    }

    /**
     * Same as the one-argument form, but with an explicit offset and no wrap at 360.
     */
    private double AngleToOffsetX(int nAngle, int nOffset) {
        double dValue;
        double dAngle = (nAngle + nOffset) * Math.PI / 180.0;
        double dLen = PENLEN_DISTANCE;
        dValue = (Math.cos(dAngle) * dLen) / XDIST_PERUNIT;
        return dValue;
    }

    /**
     * X shift for a pen angle: cos(angle + ANGLEOFFSET) * PENLEN_DISTANCE / XDIST_PERUNIT. Example
     * with set 1: angle 89 gives 90 degrees, cos 0, so no X shift.
     */
    private double AngleToOffsetX(int nAngle) {
        double dValue;
        double dAngle = ((ANGLEOFFSET + nAngle) % 360) * Math.PI / 180.0;
        double dLen = PENLEN_DISTANCE;
        dValue = (Math.cos(dAngle) * dLen) / XDIST_PERUNIT;
        return dValue;
    }

    private double AngleToOffsetY(int nAngle, int nOffset) {
        double dValue;
        double dAngle = (nAngle + nOffset) * Math.PI / 180.0;
        double dLen = PENLEN_DISTANCE;
        dValue = (Math.sin(dAngle) * dLen) / YDIST_PERUNIT * (-1);
        return dValue;
    }

    /**
     * Y shift, negated: -sin(angle + ANGLEOFFSET) * PENLEN_DISTANCE / YDIST_PERUNIT. Example with
     * set 1: angle 89 gives -1 * -2.9 / 1.524, about 1.903.
     */
    private double AngleToOffsetY(int nAngle) {
        double dValue;
        double dAngle = ((ANGLEOFFSET + nAngle) % 360) * Math.PI / 180.0;
        double dLen = PENLEN_DISTANCE;
        dValue = (Math.sin(dAngle) * dLen) / YDIST_PERUNIT * (-1);
        return dValue;
    }

    /**
     * Smallest gap between two angles on a circle, 0 to 180. Example: 350 and 10 differ by 340,
     * which is returned as 20. Inputs more than 360 apart are not wrapped.
     */
    private int AngleDifferent(int nAngle1, int nAngle2) {
        int nAngle = Math.abs(nAngle1 - nAngle2);
        if (nAngle > 180) {
            nAngle = 360 - nAngle;
        }
        return nAngle;
    }

    /**
     * Levels 0 and 1 multiply by 4 and 2, capping at 1023 wherever the product would exceed it.
     * Levels 3 and 4 divide by 2 and 4, and level 2 or any other level passes force through
     * unchanged. Forces below the divisor are left as they are, so a small non-zero force never
     * becomes 0, which penStrokeDot treats as pen up. Example: at level 0, force 100 gives 400 and
     * force 300 gives 1023.
     */
    private int outputForce(int nForce)// Convert tip pressure according to sensitivity level
    {
        Log.i(TAG, "outputForce----------" + mPenSensitivity);
        switch (mPenSensitivity) {
            case 0:
                if (nForce < 256)
                    nForce *= 4;
                else
                    nForce = 1023;
                break;
            case 1:
                if (nForce < 512)
                    nForce *= 2;
                else
                    nForce = 1023;
                break;
            case 3:
                if (nForce >= 2)
                    nForce /= 2;
                break;
            case 4:
                if (nForce >= 4)
                    nForce /= 4;
                break;
        }
        return (nForce);
    }

    /**
     * Turns a packed record from split into a Dot. It unpacks IDs, position and force, converts
     * fractions from 1/128 to 1/100, and scales force. It then flattens or re-pages coordinates
     * according to gXYDataFormat, shifts the point by the pen-angle offset and runs the stroke
     * filter. Only dots that pass reach onReceiveDot (realtime) or onReceiveOfflineStrokes
     * (offline).
     */
    private void penStrokeDot(byte[] value, Boolean realtime, Boolean bOID4) {
        Dot.DotType type = null;
        Dot dot = new Dot();
        if (!bOID4) {
            dot.Counter = (int) (value[0] & 0xff);
            dot.BookID = (int) (value[1] & 0xff);
            dot.PageID = (int) (value[2] & 0xff);
            dot.x = (int) (value[3] & 0xff);
            // fx arrives in 1/128 units; multiplying by 100/128 gives hundredths. Example: 64
            // becomes 50 and 127 becomes 99.
            dot.fx = (int) (value[4] & 0xff) * 100 / 128;
            dot.y = (int) (value[5] & 0xff);
            dot.fy = (int) (value[6] & 0xff) * 100 / 128;
            dot.force = (int) (value[8] & 0xff);
            dot.force = dot.force << 8;
            dot.force = dot.force + (int) (value[7] & 0xff);
        } else {
            dot.SectionID = ((int) (value[1] & 0xff) * 256 + (int) (value[3] & 0xff)) / 1024;
            dot.OwnerID = (int) (value[2] & 0xff);
            dot.BookID = ((int) (value[1] & 0xff) * 256 + (int) (value[3] & 0xff)) % 1024;
            dot.Counter = (int) (value[0] & 0xff);
            dot.PageID = (int) (value[4] & 0xff);
            dot.x = (int) (value[5] & 0xff) + (int) (value[6] & 0xff) * 256;
            dot.fx = (int) (value[7] & 0xff) * 100 / 128;
            dot.y = (int) (value[8] & 0xff) + (int) (value[9] & 0xff) * 256;
            dot.fy = (int) (value[10] & 0xff) * 100 / 128;
            dot.force = (int) (value[12] & 0xff);
            dot.force = dot.force << 8;
            dot.force = dot.force + (int) (value[11] & 0xff);
        }
        if (dot.PageID < 0 || dot.BookID < 0)
            return;

        // Every dot carries the pen time of the frame that produced it.
        dot.timelong = systemTime;

        dot.force = outputForce(dot.force);

        if (!bOID4) {
            dot.angle = (int) (value[15] & 0xff) + (int) (value[16] & 0xff) * 256;
        } else {
            dot.angle = (int) (value[19] & 0xff) + (int) (value[20] & 0xff) * 256;
        }

        Integer nAngle = dot.angle;
        // Angles above 359 are treated as invalid and replaced by the last angle of the current
        // stroke. The first dot of a stroke keeps whatever angle it reports.
        if (dot.angle > 359 && !dotAngleList.isEmpty()) {
            dot.angle = dotAngleList.get(dotAngleList.size() - 1);
            nAngle = dotAngleList.get(dotAngleList.size() - 1);
        }
        dotAngleList.add(nAngle);

        // Formats 0 and 2 undo split's cell packing. book*256 + page gives the cell index, whose
        // row (index / 74) and column (index % 74) scale back to a flat X and Y. Example: book 0,
        // page 76, x 58 and y 83 give column 2 and row 1, so x 500 and y 300.
        if (gXYDataFormat == 0 || gXYDataFormat == 2) {
            int yc = (dot.BookID * 256 + dot.PageID) / 74;
            int xc = (dot.BookID * 256 + dot.PageID) % 74;
            dot.x = xc * 221 + dot.x;
            dot.y = yc * 217 + dot.y;
            dot.BookID = 0;
            dot.PageID = 0;

            // Format 2 re-pages the flat position into 315 by 309 pages, 52 per row. Example: x
            // 500 and y 300 give page index 1 + 0 = 1, so book 0, page 1, x 185 and y 300.
            if (gXYDataFormat == 2) {
                int pi = (dot.x / 315 + dot.y / 309 * 52);
                dot.BookID = pi / 256;
                dot.PageID = pi % 256;
                dot.x = dot.x % 315;
                dot.y = dot.y % 309;
            }
        }

        gInitAngle = nAngle;

        // A dot with force that opens a stroke sets the offset from its own angle. Later dots
        // change the offset only when the angle has moved more than 45 degrees from the angle in
        // use and lies within 5 degrees of the last stable angle, so a single stray reading cannot
        // swing the correction. Example: angle in use 10, stable 60, new 62 give gaps of 52 and 2,
        // so the offset is recomputed for 62.
        if (!firstDot && dot.force > 0) {
            gInitAngle = nAngle;
            goAngleOffsetX = AngleToOffsetX(gInitAngle);
            goAngleOffsetY = AngleToOffsetY(gInitAngle);

            gCurAngle = nAngle;
            gPAngle = nAngle;
        } else {
            int nAngleDiff = AngleDifferent(nAngle, gCurAngle);
            int nPAngleDiff = AngleDifferent(nAngle, gPAngle);

            if (nAngleDiff > 45 && nPAngleDiff < 5) {
                goAngleOffsetX = AngleToOffsetX(nAngle);
                goAngleOffsetY = AngleToOffsetY(nAngle);

                gCurAngle = nAngle;
            }
            // The stable angle only follows readings within 10 degrees of itself.
            if (nPAngleDiff < 10) {
                gPAngle = nAngle;
            }
        }

        // The offset is split into whole units and hundredths. Example: 1.903 gives goya 2 and
        // goyb round(-9.7) = -10, so y drops by 2 and fy rises by 10.
        goxa = (int) Math.round(goAngleOffsetX);
        goxb = (int) Math.round((goAngleOffsetX - (float) goxa) * 100);
        goya = (int) Math.round(goAngleOffsetY);
        goyb = (int) Math.round((goAngleOffsetY - (float) goya) * 100);

        // Only dots with positive X and Y are shifted. The borrow or carry keeps the fraction
        // within 0-99. Example: y 300 and fy 95 minus (2, -10) give y 298 and fy 105, then y 299
        // and fy 5.
        if (dot.x > 0 && dot.y > 0) {
            dot.x = dot.x - goxa;
            dot.fx = dot.fx - goxb;

            if (dot.fx < 0) {
                dot.fx = dot.fx + 100;
                dot.x--;
            } else if (dot.fx >= 100) {
                dot.fx = dot.fx - 100;
                dot.x++;
            }

            dot.y = dot.y - goya;
            dot.fy = dot.fy - goyb;
            if (dot.fy < 0) {
                dot.fy = dot.fy + 100;
                dot.y--;
            } else if (dot.fy >= 100) {
                dot.fy = dot.fy - 100;
                dot.y++;
            }
        }

        // A stroke only opens on a dot with positive X and Y. Its first dot is emitted at once as
        // PEN_DOWN and becomes the filter's reference point m_x0/m_y0.
        if (dot.force > 0) {
            if (!firstDot) {
                if (dot.x <= 0 || dot.y <= 0) {
                    return;
                }
                firstDot = true;

                gCurBookID = dot.BookID;
                gCurPageID = dot.PageID;

                Log.i(TAG, "=======draw dot=======down" + " gCurBookID = " + gCurBookID + ", gCurPageID = " + gCurPageID);

                dot.type = Dot.DotType.PEN_DOWN;
                type = Dot.DotType.PEN_DOWN;

                pensignal.onUpDown(firstDot);

                dotList.clear();
                dotList.add(dot);
                m_x0 = (dot.x + dot.fx / 100f);
                m_y0 = (dot.y + dot.fy / 100f);
            } else {
                Log.i(TAG, "=======draw dot=======move" + " gCurBookID = " + dot.BookID + ", gCurPageID = " + dot.PageID);

                // A dot on a book or page other than the stroke's is dropped without ending the
                // stroke.
                if (gCurBookID != dot.BookID || gCurPageID != dot.PageID) {
                    return;
                }

                gCurBookID = dot.BookID;
                gCurPageID = dot.PageID;

                dot.type = Dot.DotType.PEN_MOVE;
                type = Dot.DotType.PEN_MOVE;

                dotList.add(dot);

                // Since active always equals dotList.size() - 1, this points at the dot just
                // added. The new dot is measured against the reference point, and a jump of more
                // than 40 units drops it.
                active++;
                if (active < dotList.size()) {
                    double dist = Math.sqrt(Math.abs(m_x0 - (dotList.get(active).x + dotList.get(active).fx / 100f)) * Math.abs(m_x0 - (dotList.get(active).x + dotList.get(active).fx / 100f)) +
                            Math.abs(m_y0 - (dotList.get(active).y + dotList.get(active).fy / 100f)) * Math.abs(m_y0 - (dotList.get(active).y + dotList.get(active).fy / 100f)));
                    Log.i(TAG, "dist > 40 ? =========>" + dist + ", active is " + active);
                    if (dist > 40) {
                        dotList.remove(dotList.size() - 1);
                        active -= 1;
                        return;
                    }

                    // A dot more than 2 units from the reference, or a dot following a held one,
                    // is held until three dots are pending and is then checked. It is dropped if
                    // it lies more than 10 units from the reference. The middle dot is dropped
                    // instead if the path turns back at it, meaning the angle at m1 between m0 and
                    // m2 is under 50 degrees. Example: m0 (0,0), m1 (1,0) and m2 (0.2,0.2) give
                    // about 14 degrees, so m1 is removed.
                    if (dist > 2 || tmpDis > 2) {
                        if (dotList.size() < 3) {
                            tmpDis = dist;
                            return;
                        } else {
                            tmpDis = 0;
                        }

                        m_x1 = dotList.get(active - 1).x + dotList.get(active - 1).fx / 100f;
                        m_y1 = dotList.get(active - 1).y + dotList.get(active - 1).fy / 100f;
                        m_x2 = dotList.get(active).x + dotList.get(active).fx / 100f;
                        m_y2 = dotList.get(active).y + dotList.get(active).fy / 100f;

                        double dist1 = Math.sqrt(Math.abs(m_x0 - m_x2) * Math.abs(m_x0 - m_x2) +
                                Math.abs(m_y0 - m_y2) * Math.abs(m_y0 - m_y2));
                        Log.i(TAG, "dist > 10 ? =========>" + dist + ", active is " + active);
                        if (dist1 > 10) {
                            dotList.remove(dotList.size() - 1);
                            active -= 1;
                            return;
                        }

                        double angleAMB = GetAngleAMB(m_x0, m_y0, m_x1, m_y1, m_x2, m_y2);
                        if (angleAMB < 50) {
                            Log.i(TAG, "angleAMB < 50 ? =========>" + "active is " + active);
                            dotList.remove(1);
                            active -= 1;
                            return;
                        }
                    }

                    // A dot that passes becomes the new reference and is the one emitted as
                    // PEN_MOVE; the oldest pending dot is dropped, which keeps the list short.
                    m_x0 = dotList.get(active).x + dotList.get(active).fx / 100f;
                    m_y0 = dotList.get(active).y + dotList.get(active).fy / 100f;

                    dot = dotList.get(active);
                    active -= 1;
                    dotList.remove(0);
                }
            }
        } else {
            // A zero-force dot ends the open stroke. If it is the only pending dot, the stroke is
            // reset and nothing is emitted.
            tmpDis = 0;
            if (firstDot) {
                dotList.add(dot);

                if (dotList.size() < 2) {
                    dotList.clear();
                    active = 0;
                    firstDot = false;
                    dotAngleList.clear();

                    pensignal.onUpDown(firstDot);
                    return;
                }

                // A first move more than 4 units from the down dot is dropped before the end point
                // is chosen.
                if (dotList.get(0).type == Dot.DotType.PEN_DOWN && dotList.get(1).type == Dot.DotType.PEN_MOVE) {
                    double dis = Math.sqrt(Math.abs(dotList.get(0).x + dotList.get(0).fx / 100f - (dotList.get(1).x + dotList.get(1).fx / 100f)) * Math.abs(dotList.get(0).x + dotList.get(0).fx / 100f - (dotList.get(1).x + dotList.get(1).fx / 100f)) +
                            Math.abs(dotList.get(0).y + dotList.get(0).fy / 100f - (dotList.get(1).y + dotList.get(1).fy / 100f)) * Math.abs(dotList.get(0).y + dotList.get(0).fy / 100f - (dotList.get(1).y + dotList.get(1).fy / 100f)));
                    if (dis > 4) {
                        dotList.remove(1);
                    }
                }

                dot.type = Dot.DotType.PEN_UP;
                type = Dot.DotType.PEN_UP;

                double dis = Math.sqrt(Math.abs(dotList.get(0).x + dotList.get(0).fx / 100f - (dot.x + dot.fx / 100f)) * Math.abs(dotList.get(0).x + dotList.get(0).fx / 100f - (dot.x + dot.fx / 100f)) +
                        Math.abs(dotList.get(0).y + dotList.get(0).fy / 100f - (dot.y + dot.fy / 100f)) * Math.abs(dotList.get(0).y + dotList.get(0).fy / 100f - (dot.y + dot.fy / 100f)));
                // An up dot more than 4 units from the oldest pending dot is ignored twice, and
                // the third such dot ends the stroke. If the oldest pending dot is still the
                // PEN_DOWN, the stroke is discarded with no up dot and no onUpDown(false).
                // Otherwise the emitted up dot, with force 0, is the oldest pending dot (its
                // Counter raised by one) when that lies more than 4 units from the next dot, or
                // else the next one.
                if (dis > 4) {
                    bIsUp += 1;
                    if (bIsUp == 3) {
                        bIsUp = 0;
                    } else {
                        return;
                    }

                    if (dotList.get(0).type == Dot.DotType.PEN_DOWN) {
                        dotList.clear();
                        active = 0;
                        firstDot = false;
                        dotAngleList.clear();
                        return;
                    }


                    Dot tmpDot;
                    if (dotList.size() < 2) {
                        return;
                    }

                    dis = Math.sqrt(Math.abs(dotList.get(0).x + dotList.get(0).fx / 100f - (dotList.get(1).x + dotList.get(1).fx / 100f)) * Math.abs(dotList.get(0).x + dotList.get(0).fx / 100f - (dotList.get(1).x + dotList.get(1).fx / 100f)) +
                            Math.abs(dotList.get(0).y + dotList.get(0).fy / 100f - (dotList.get(1).y + dotList.get(1).fy / 100f)) * Math.abs(dotList.get(0).y + dotList.get(0).fy / 100f - (dotList.get(1).y + dotList.get(1).fy / 100f)));
                    if (dis > 4) {
                        dotList.get(0).Counter += 1;
                        tmpDot = dotList.get(0);
                    } else {
                        tmpDot = dotList.get(1);
                    }
                    Log.e(TAG, "dotList type is " + dotList);
                    tmpDot.type = Dot.DotType.PEN_UP;
                    tmpDot.force = 0;
                    if (realtime) {
                        if (pensignal != null) {
                            pensignal.onReceiveDot(tmpDot);
                        }
                    } else {
                        if (pensignal != null) {
                            pensignal.onReceiveOfflineStrokes(tmpDot);
                        }
                    }
                    dotList.clear();
                    active = 0;
                    firstDot = false;
                    dotAngleList.clear();

                    pensignal.onUpDown(firstDot);
                    return;
                } else {
                    dotList.clear();
                    active = 0;
                    firstDot = false;
                    dotAngleList.clear();

                    pensignal.onUpDown(firstDot);
                }
            }
        }

        // Dots that reach here have a type set, except zero-force dots outside a stroke, which are
        // not emitted.
        if (type != null || dot.force != 0) {
            if (realtime) {
                if (pensignal != null) {
                    pensignal.onReceiveDot(dot);
                }
            } else {
                if (pensignal != null) {
                    pensignal.onReceiveOfflineStrokes(dot);
                }
            }
        }
    }

    /**
     * Handles one command reply. byte0 is the reply code, byte1 the payload length for read
     * replies, and byte2 the first payload byte or, for write acknowledgements, the status (0
     * means success). Read replies either feed the getPenAllStatus chain or go to their per-item
     * callback.
     */
    private void penNotifyCommand(byte[] value) {
        int nLen = 0;
        boolean bState = false;
        byte nCommand = value[0];
        Log.i(TAG, "penNotifyCommand ======= " + nCommand);

        switch (nCommand) {
            case (byte) 0xa1: {
                // pen name
                nLen = Math.min((int) (value[1] & 0xff), Math.max(value.length - 2, 0));
                // nLen was clamped to the bytes actually present, so a short packet cannot make
                // arraycopy read past its end. Example: a declared length of 20 in a 12-byte
                // packet gives 10.
                byte[] name = new byte[nLen];
                System.arraycopy(value, 2, name, 0, nLen);
                String szPenName = new String(name);
                Log.e(TAG, "" + szPenName);
                if (req_step > 0 && bIsReqAllStatus) {
                    status.mPenName = szPenName;
                    ReqPenFirmware();
                } else {
                    if (pensignal != null) {
                        pensignal.onReceivePenName(szPenName);
                    }
                }
                break;
            }

            case (byte) 0xa3:
                // Write acknowledgements share this form: byte2 is 0 on success, and the result is
                // passed to the matching setup-response callback.
                bState = value[2] == 0;
                if (bState) {
                    Log.i(TAG, "Write Pen Name Success");
                } else {
                    Log.i(TAG, "Write Pen Name Failure");
                }
                if (pensignal != null) {
                    pensignal.onPenNameSetupResponse(bState);
                }
                break;

            case (byte) 0xa5: {
                // pen mac
                nLen = Math.min((int) (value[1] & 0xff), Math.max(value.length - 2, 0));
                byte[] mac = new byte[nLen];
                System.arraycopy(value, 2, mac, 0, nLen);
                String szPenID = MacBytesToHexString(mac, nLen);
                Log.e(TAG, "" + szPenID);
                if (req_step > 0 && bIsReqAllStatus) {
                    status.mPenMac = szPenID;
                    ReqPenName();
                } else {
                    if (pensignal != null) {
                        pensignal.onReceivePenMac(szPenID);
                    }
                }
                break;
            }

            case (byte) 0xa7: {
                // bluetooth firmware version
                nLen = Math.min((int) (value[1] & 0xff), Math.max(value.length - 2, 0));
                byte[] firmware = new byte[nLen];
                System.arraycopy(value, 2, firmware, 0, nLen);
                String szFirmVersion = new String(firmware);
                Log.e(TAG, "PEN_FIRMWARE:" + szFirmVersion);
                if (req_step > 0 && bIsReqAllStatus) {
                    status.mBtFirmware = szFirmVersion;
                    ReqPenTime();
                } else {
                    if (pensignal != null) {
                        pensignal.onReceivePenBtFirmware(szFirmVersion);
                    }
                }
                break;
            }

            case (byte) 0xa9: {
                // battery level and charging state
                byte nPower = (byte) (value[2] & 0xff);
                // Battery level is byte2, and charging is reported when byte3 equals 1.
                Boolean bCharge = value[3] == 1;

                Log.e(TAG, "PEN_BATTERY:" + nPower + " PEN_CHARGING:" + bCharge + ", " + req_step + ", " + bIsReqAllStatus);

                if (req_step > 0 && bIsReqAllStatus) {
                    status.mPenBattery = nPower;
                    ReqPenUsedMem();
                } else {
                    if (pensignal != null) {
                        pensignal.onReceivePenBattery(nPower, bCharge);
                    }
                }
                break;
            }

            case (byte) 0xab: {
                // pen time
                byte[] gTime = new byte[4];
                System.arraycopy(value, 2, gTime, 0, 4);
                // Little-endian 32-bit value. Example: 10 27 00 00 gives 10000.
                long nTimesValue = (int) (gTime[0] & 0xff) | (int) (gTime[1] << 8 & 0xff00) | (int) (gTime[2] << 16 & 0xff0000) | (int) (gTime[3] << 24 & 0xff000000);
                Log.e(TAG, "" + nTimesValue);
                if (req_step > 0 && bIsReqAllStatus) {
                    status.mPenTime = nTimesValue;
                    ReqPenBattery();
                } else {
                    if (pensignal != null) {
                        pensignal.onReceivePenTime(nTimesValue);
                    }
                }
                break;
            }

            case (byte) 0xad:
                bState = value[2] == 0;
                if (bState) {
                    Log.i(TAG, "Write Pen TIME Success");
                } else {
                    Log.i(TAG, "Write Pen TIME Failure");
                }
                if (pensignal != null) {
                    pensignal.onPenTimetickSetupResponse(bState);
                }
                break;

            case (byte) 0xb1: {
                // auto shutdown time
                byte[] gOfftime = new byte[2];
                System.arraycopy(value, 2, gOfftime, 0, 2);
                byte nLenValue = (byte) ((int) (gOfftime[0] & 0xff)
                        | (int) (gOfftime[1] << 8 & 0xff00));
                Log.e(TAG, "PEN_OFFTIME:" + nLenValue);
                if (req_step > 0 && bIsReqAllStatus) {
                    status.mPenAutoOffTime = nLenValue;
                    ReqMCUPenFirmware();
                } else {
                    if (pensignal != null) {
                        pensignal.onReceivePenAutoOffTime(nLenValue);
                    }
                }
                break;
            }

            case (byte) 0xb3:
                bState = value[2] == 0;
                if (bState) {
                    Log.i(TAG, "Write Pen AUTO OFF TIME Success");
                } else {
                    Log.i(TAG, "Write Pen AUTO OFF TIME Failure");
                }
                if (pensignal != null) {
                    pensignal.onPenAutoShutdownSetUpResponse(bState);
                }
                break;

            case (byte) 0xb5:
                bState = value[2] == 0;
                Log.i(TAG, "write Factory Reset status");
                if (bState) {
                    Log.i(TAG, "write Factory Reset status Success");
                } else {
                    Log.i(TAG, "write Factory Reset status Failure");
                }
                if (pensignal != null) {
                    pensignal.onPenFactoryResetSetUpResponse(bState);
                }
                break;

            case (byte) 0xb7: {
                // used memory
                byte nMemValue = (byte) (value[2] & 0xff);
                Log.e(TAG, "" + nMemValue);

                if (req_step > 0 && bIsReqAllStatus) {
                    status.mPenMemory = nMemValue;
                    ReqPenAutoOnMode();
                } else {
                    if (pensignal != null) {
                        pensignal.onReceivePenMemory(nMemValue);
                    }
                }
                break;
            }

            case (byte) 0xb9: {
                // auto power-on mode
                Boolean bPowerOnMode = value[2] == 0x01;

                Log.e(TAG, "PEN_AUTOONMODE:" + bPowerOnMode);

                if (req_step > 0 && bIsReqAllStatus) {
                    status.mPenPowerOnMode = bPowerOnMode;
                    ReqPenBeep();
                } else {
                    if (pensignal != null) {
                        pensignal.onReceivePenAutoPowerOnModel(bPowerOnMode);
                    }
                }
                break;
            }

            case (byte) 0xbb:
                bState = value[2] == 0;
                if (bState) {
                    Log.i(TAG, "Write Pen AUTO ON MODE Success");
                } else {
                    Log.i(TAG, "Write Pen AUTO ON MODE Failure");
                }
                if (pensignal != null) {
                    pensignal.onPenAutoPowerOnSetUpResponse(bState);
                }
                break;

            case (byte) 0xbd: {
                // beep mode
                Boolean bPenBeep = value[2] == 0x01;
                Log.e(TAG, "" + bPenBeep);

                if (req_step > 0 && bIsReqAllStatus) {
                    status.mPenBeep = bPenBeep;
                    ReqPenAutoOffTime();
                } else {
                    if (pensignal != null) {
                        pensignal.onReceivePenBeepModel(bPenBeep);
                    }
                }
                break;
            }

            case (byte) 0xbf:
                bState = value[2] == 0;
                if (bState) {
                    Log.i(TAG, "Write Pen BEEP Success");
                } else {
                    Log.i(TAG, "Write Pen BEEP Failure");
                }
                if (pensignal != null) {
                    pensignal.onPenBeepSetUpResponse(bState);
                }
                break;

            case (byte) 0xc1: {
                // offline data size, reported in bytes
                byte[] gByte = new byte[4];
                System.arraycopy(value, 2, gByte, 0, 4);
                // Little-endian byte count divided by 10, one dot per 10-byte frame. Example: e8
                // 03 00 00 is 1000 bytes, which gives 100 dots.
                nLen = (int) (gByte[0] & 0xff) | (int) (gByte[1] << 8 & 0xff00) | (int) (gByte[2] << 16 & 0xff0000) | (int) (gByte[3] << 24 & 0xff000000);
                nLen = nLen / 10;
                gOfflineNum = nLen;
                Log.e(TAG, "PEN_OFFLINELIST:" + nLen);
                if (pensignal != null) {
                    pensignal.onOfflineDataList(nLen);
                }
                break;
            }

            case (byte) 0xc3:
                bState = value[2] == 0;
                if (bState) {
                    bIsStopOffline = false;
                    Log.i(TAG, "OFFLINE Start Success");
                } else {
                    Log.i(TAG, "OFFLINE Start Failure");
                }
                if (pensignal != null) {
                    pensignal.onStartOfflineDownload(bState);
                }
                break;

            // A confirmed stop drops any further offline packets, resets the counter, reports 100
            // percent and discards the stored packets, so nothing from a stopped download is
            // replayed.
            case (byte) 0xc4:
                if (value[2] == 0) {
                    bIsStopOffline = true;
                    gDataCounter = 0;
                    pensignal.onDownloadOfflineProgress(100);
                    deleteOfflineTable(db);
                    if (db != null) {
                        db.close();
                    }

                    offLineList.clear();

                    Log.i(TAG, "NOTIFY_OFFLINE_STOP_STATUS Success");
                } else {
                    Log.i(TAG, "NOTIFY_OFFLINE_STOP_STATUS Failure");
                }
                break;

            case (byte) 0xc5:
                bState = value[2] == 0;

                if (bState) {
                    Log.i(TAG, "OFFLINE Transfer END");
                } else {
                    Log.i(TAG, "OFFLINE Transfer Failure");
                }

                // On a successful end with dots pending, it waits one second on the notifying
                // thread, then replays every stored packet through the decoder before reporting
                // the finish. Offline strokes therefore arrive before onFinishedOfflineDownload.
                // Nothing is replayed or reported when pensignal is null.
                if (pensignal != null) {
                    if (bState) {
                        gDataCounter = 0;
                        if (gOfflineNum > 0) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            sendOfflineData();
                        }
                    }
                    pensignal.onFinishedOfflineDownload(bState);
                }
                break;

            case (byte) 0xc7:
                bState = value[2] == 0;
                pensignal.onPenConfirmRecOfflineDataResponse(bState);

                if (bState) {
                    Log.i(TAG, "OFFLINE confirm Success");
                } else {
                    Log.i(TAG, "OFFLINE confirm Failure");
                }
                break;

            case (byte) 0xc9:
                bState = value[2] == 0;
                pensignal.onPenDeleteOfflineDataResponse(bState);

                // On success the stored packets and the dot count are cleared, so progress starts
                // fresh for the next list request.
                if (bState) {
                    Log.i(TAG, "OFFLINE DELET DATA Success");
                    deleteOfflineTable(db);
                    offLineList.clear();
                    gOfflineNum = 0;
                } else {
                    Log.i(TAG, "OFFLINE DELET DATA Failure");
                }
                break;

            case (byte) 0xd1: {
                // pen sensitivity
                byte nSensitivity = (byte) (value[2] & 0xff);
                // The reply also replaces mPenSensitivity, so later force scaling follows the
                // pen's setting even outside the status chain.
                mPenSensitivity = nSensitivity;
                Log.e(TAG, "PEN_SENSITIVITY:" + nSensitivity + ",bIsReqAllStatus=" + bIsReqAllStatus);

                if (req_step > 0 && bIsReqAllStatus) {
                    status.mPenSensitivity = nSensitivity;
                    ReqPenEnableLED();
                } else {
                    if (pensignal != null) {
                        pensignal.onReceivePenSensitivity(nSensitivity);
                    }
                }
                break;
            }

            case (byte) 0xd3:
                bState = value[2] == 0;
                if (bState) {
                    Log.i(TAG, "Write Pen SENSITIVITY Success");
                } else {
                    Log.i(TAG, "Write Pen SENSITIVITY Failure");
                }
                if (pensignal != null) {
                    pensignal.onPenSensitivitySetUpResponse(bState);
                }
                break;

            case (byte) 0xd5: {
                // LED config
                byte nRow = (byte) (value[2] & 0xff);
                Log.e(TAG, "" + nRow);

                // Last link of the chain. The chain flags are cleared before status is delivered,
                // so later replies go to their per-item callbacks.
                if (req_step > 0 && bIsReqAllStatus) {
                    status.mPenLedConfig = nRow;
                    bIsReqAllStatus = false;
                    req_step = 0;
                    if (pensignal != null) {
                        pensignal.onReceivePenAllStatus(status);
                    } else {
                        BLELogUtil.e(TAG, "penSignal Callback is null");
                    }
                } else {
                    if (pensignal != null) {
                        pensignal.onReceivePenLedConfig(nRow);
                    }
                }
                break;
            }

            case (byte) 0xd7:
                bState = value[2] == 0;
                if (bState) {
                    Log.i(TAG, "Write Pen LED Success");
                } else {
                    Log.i(TAG, "Write Pen LED Failure");
                }
                if (pensignal != null) {
                    pensignal.onPenLedConfigResponse(bState);
                }
                break;

            case (byte) 0xd9: {
                // pressure values
                int nTwentyVlaue = (((int) value[2] & 0xff) >> 8) | ((int) value[3] & 0xff);
                int nThirdVlaue = (((int) value[4] & 0xff) >> 8) | ((int) value[5] & 0xff);

                Log.e(TAG, "---NOTIFY_PRESSURE_VALUE----" + nTwentyVlaue + ", " + nThirdVlaue);

                if (req_step > 0 && bIsReqAllStatus) {
                    status.mPenTwentyPressure = nTwentyVlaue;
                    status.mPenThirdPressure = nThirdVlaue;
                    ReqPenType();
                }
                break;
            }

            case (byte) 0xdb: {
                // MCU firmware version
                int n1 = 0, n2 = 0, n3 = 0, n4 = 0, n5 = 0;
                // The version is byte5 + 10 * byte4; when byte2 is not 1, "_" and byte7 are
                // appended. Example: type 2, byte4 1, byte5 2 and byte7 3 give "12_3".
                int nType = (int) (value[2] & 0xff);
                String szNMFirmVersion = "";
                n1 = (int) value[1] & 0xff;
                n2 = (int) value[4] & 0xff;
                n3 = (int) value[5] & 0xff;
                Log.i(TAG, "========" + value[1] + ", " + value[2] + ", " + value[3] + ", " + value[4] + ", " + value[5] + ", " + value[6] + ", " + value[7]);
                if (nType != 0x01) {
                    Log.i(TAG, "-----confirm MCU type of version----" + nType);
                    n4 = (int) value[7] & 0xff;
                    n5 = n3 + n2 * 10;
                    if (n2 == 0)
                        szNMFirmVersion = "" + n5 + "_" + n4;
                    else
                        szNMFirmVersion = "" + n5 + "_" + n4;
                } else {
                    Log.i(TAG, "-----confirm MCU type of version----" + nType);
                    n5 = n3 + n2 * 10;
                    if (n2 == 0)
                        szNMFirmVersion = "" + n5;
                    else
                        szNMFirmVersion = "" + n5;
                }
                Log.e(TAG, "PEN_MCUFIRMWARE:" + szNMFirmVersion + "===" + value.toString());
                if (req_step > 0 && bIsReqAllStatus) {
                    status.mPenMcuVersion = szNMFirmVersion;
                    ReqCustomerID();
                } else {
                    if (pensignal != null) {
                        pensignal.onReceivePenMcuVersion(szNMFirmVersion);
                    }
                }
                break;
            }

            case (byte) 0xdd: {
                // customer id and pen id
                String szCustomerID = "";
                // Customer and pen IDs are 16-bit little-endian values joined by a space. Example:
                // 34 12 01 00 gives "4660 1".
                int nCID = (int) (value[2] & 0xff) | ((int) (value[3] << 8 & 0xff00));
                int nPID = (int) (value[4] & 0xff) | ((int) (value[5] << 8 & 0xff00));
                Log.e(TAG, "----customer ID11----" + nCID + ", " + nPID);
                szCustomerID = Integer.toString(nCID) + " " + Integer.toString(nPID);
                Log.e(TAG, "----customer ID22----" + szCustomerID);
                if (req_step > 0 && bIsReqAllStatus) {
                    status.mPenCustomer = szCustomerID;
                    ReqPenSensitivity();
                } else {
                    if (pensignal != null) {
                        pensignal.onReceivePenCustomer(szCustomerID);
                    }
                }
                break;
            }

            case (byte) 0xdf:
                bState = value[2] == 0;
                if (bState) {
                    Log.i(TAG, "WRITE CUSTOMERID Success");
                } else {
                    Log.i(TAG, "WRITE CUSTOMERID Failure");
                }
                break;

            case (byte) 0xe1: {
                // OID3 format
                long lID;
                // Bit 7 of byte2 selects which bytes form the ID passed to onReceiveOIDFormat.
                int nOIDType = (int) (value[2] >> 7) & 0x01;

                if (nOIDType == 1) {
                    lID = (value[8] & 0x3f) << 40 | value[9] << 32 | value[10] << 24 | value[11] << 16 | value[12] << 8 | value[13];
                    Log.i(TAG, "---index---" + lID + ((value[3] & 0x3f) << 3 | (value[4] & 0xe0) >> 5));
                } else if (nOIDType == 0) {
                    lID = (value[10] & 0x0f) << 24 | value[11] << 16 | value[12] << 8 | value[13];
                    int nID = (value[7] & 0x3f) << 3 | (value[8] & 0xe0) >> 5;
                } else {
                    Log.e(TAG, "" + nOIDType);
                    lID = 0;
                }
                if (pensignal != null) {
                    pensignal.onReceiveOIDFormat(lID);
                }
                break;
            }

            case (byte) 0xe3:
                break;

            case (byte) 0xe5: {
                // pen type
                byte nPenType = (byte) (value[2] & 0xff);
                Log.e(TAG, "---NOTIFY_PEN_TYPE----" + nPenType);
                // Inside a status chain, the pen type, dot type and data type replies each request
                // the next of these, and the data type reply moves on to LED enable, which joins
                // the end of the main chain.
                if (req_step > 0 && bIsReqAllStatus) {
                    status.mPenType = nPenType;
                    ReqPenDotType();
                } else {
                    if (pensignal != null) {
                        pensignal.onReceivePenType(nPenType);
                    }
                }
                break;
            }

            case (byte) 0xe7: {
                // dot type
                byte nDotType = (byte) (value[2] & 0xff);
                Log.e(TAG, "---NOTIFY_PEN_DOTTYPE----" + nDotType);
                if (req_step > 0 && bIsReqAllStatus) {
                    status.mPenDotType = nDotType;
                    ReqPenDataType();
                } else {
                    if (pensignal != null) {
                        pensignal.onReceivePenDotType(nDotType);
                    }
                }
                break;
            }

            case (byte) 0xe9:
                bState = value[2] == 0;
                if (bState) {
                    Log.i(TAG, "WRITE PEN_DATATYPE Success");
                } else {
                    Log.i(TAG, "WRITE PEN_DATATYPE Failure");
                }
                if (pensignal != null) {
                    pensignal.onPenDotTypeResponse(bState);
                }
                break;

            case (byte) 0xeb: {
                // raw data type
                byte nPenDataType = (byte) (value[2] & 0xff);
                Log.e(TAG, "---NOTIFY_READ_PEN_DATATYPE----" + nPenDataType);
                if (req_step > 0 && bIsReqAllStatus) {
                    status.mPenDataType = nPenDataType;
                    ReqPenEnableLED();
                } else {
                    if (pensignal != null) {
                        pensignal.onReceivePenDataType(nPenDataType);
                    }
                }
                break;
            }

            case (byte) 0xed: {
                // LED enabled; the full status request goes on to the LED config
                Boolean bLedEnabled = value[2] == 1;
                Log.e(TAG, "---NOTIFY_PENENABLE_LED----" + bLedEnabled + ", " + req_step + ", " + bIsReqAllStatus);
                if (req_step > 0 && bIsReqAllStatus) {
                    status.mPenEnableLed = bLedEnabled;
                    ReqPenLED();
                } else {
                    if (pensignal != null) {
                        pensignal.onReceivePenEnableLed(bLedEnabled);
                    }
                }
                break;
            }

            case (byte) 0xef:
                bState = value[2] == 0;
                if (bState) {
                    Log.i(TAG, "WRITE PENENABLE_LED Success");
                } else {
                    Log.i(TAG, "WRITE PENENABLE_LED Failure");
                }
                if (pensignal != null) {
                    pensignal.onPenChangeLedColorResponse(bState);
                }
                break;

            case (byte) 0xf0: {
                // handwriting color
                byte nColor = (byte) (value[2] & 0xff);
                if (pensignal != null) {
                    pensignal.onReceivePenHandwritingColor(nColor);
                }
                break;
            }

            case (byte) 0xf3:
                bState = value[2] == 0;
                if (bState) {
                    Log.i(TAG, "WRITE PENPOINT_PARA Success");
                } else {
                    Log.i(TAG, "WRITE PENPOINT_PARA Failure");
                }
                break;

            default:
                Log.i(TAG, "");
                break;
        }
    }

    /**
     * Creates either the white-list table (mac) or the offline table (data) if it is missing; a
     * null database is ignored.
     */
    private void createTable(SQLiteDatabase db, Boolean bIsWhiteList) {
        String sql = "";
        if (bIsWhiteList) {
            sql = "create table if not exists whiteList (mac CHAR(20))";
        } else {
            sql = "create table if not exists offline (data CHAR(50))";
        }
        if (db != null) {
            db.execSQL(sql);
        }
    }

    /**
     * Scans every row for an exact, case-sensitive MAC match and returns true as soon as one is
     * found. A null database or cursor gives false.
     */
    private Boolean bIsExists(SQLiteDatabase db, String deviceMac) {
        if (db != null) {
            Cursor cursor = db.query("whiteList", null, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String szMac = cursor.getString(cursor.getColumnIndex("mac"));
                    if (szMac != null) {
                        if (szMac.equals(deviceMac)) {
                            return true;
                        }
                    }
                }
                cursor.close();
                return false;
            }else {
                return false;
            }
        }else {
            return false;
        }
    }

    /**
     * White-list rows are written to the database, which is then closed. Offline data goes only to
     * offLineList.
     */
    private void insert(SQLiteDatabase db, String szData, Boolean bIsWhiteList) {
        if (bIsWhiteList) {
            ContentValues values = new ContentValues();
            values.put("mac", szData);
            if (db != null) {
                db.insert("whiteList", null, values);
                db.close();
            }
        } else {
            offLineList.add(szData);
        }

    }

    /**
     * Empties the offline table and closes the database. A null or closed handle is ignored, so
     * calling this after db.close() has no effect.
     */
    public void deleteOfflineTable(SQLiteDatabase db) {
        if (db != null) {
            if (db.isOpen()) {
                createTable(db, false);
                String sql = "delete from offline";
                db.execSQL(sql);
                Log.e(TAG, "delete from database----");
                db.close();
            }
        }
    }

    /**
     * Opens a classic Bluetooth link. The address is formed by replacing each "01" in the MAC with
     * "00". If the device is not already bonded, the SppUtil bonding helpers run. A ClientThread
     * is then started with this object's handler.
     */
    public void setSppConnect(String mac){
        String address = null;

        Log.i(TAG,"spp connect mac-->" + mac);

        address = mac.replaceAll("01", "00");

        Log.i(TAG,"spp connect address=======" + address);
        final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.i(TAG,"spp connect mAdapter-->" + mAdapter);
        BluetoothDevice bluetoothDevice = mAdapter.getRemoteDevice(address);
        Log.i(TAG,"spp connect bluetoothDevice-->" + bluetoothDevice);

        if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            Log.i(TAG,"spp connect getBondState-->" + bluetoothDevice.getBondState());
            try {
                SppUtil.autoBond(bluetoothDevice.getClass(), bluetoothDevice, "1011");
                SppUtil.createBond(bluetoothDevice.getClass(), bluetoothDevice);
            } catch (Exception e) {
                System.out.println("");
                bluetoothDevice = null;
            }
        }else{
            Log.i(TAG,"spp connect getBondState 12-->" + bluetoothDevice.getBondState());
        }

        Thread mClientThread = new Thread(new ClientThread(mAdapter,
                bluetoothDevice, handler));
        // start the client thread
        mClientThread.start();
    }

    /**
     * Takes byte arrays from msg.obj and counts, stores and reports them the same way
     * onReceiveData treats offline notifications. It runs on the looper of the thread that created
     * this object.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] value = (byte[])msg.obj;
            Log.i(TAG,"handler msg len=" + value.length);
            if (gDataCounter == 0) {
                gOneOfflineDotSum = value.length / 10;
            }
            gDataCounter += gOneOfflineDotSum;
            float percentage = (float) gDataCounter / (float) gOfflineNum;

            int gnPercent = (int) (percentage * 100);
            if (!bIsStopOffline) {
                offLineList.add(logOriginData(value));
                pensignal.onDownloadOfflineProgress(gnPercent);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Maps codes 1-6 to blue, green, cyan, red, magenta and yellow; any other code gives black.
     */
    private int convertColor(int nParams) {
        int nColor = Color.BLACK;

        Log.i(TAG, "convert Color value = " + nParams);
        switch (nParams) {
            case 0x01:
                nColor = Color.BLUE;
                break;

            case 0x02:
                nColor = Color.GREEN;
                break;

            case 0x03:
                nColor = Color.CYAN;
                break;

            case 0x04:
                nColor = Color.RED;
                break;

            case 0x05:
                nColor = Color.MAGENTA;
                break;

            case 0x06:
                nColor = Color.YELLOW;
                break;
            default:
                break;
        }
        return nColor;
    }

    /**
     * Angle between two vectors in degrees, 0-180, from the acos of their normalised dot product.
     * A zero-length vector makes the result NaN, and since NaN < 50 is false, penStrokeDot then
     * keeps the middle dot.
     */
    private double getAngleAMB(double x1, double y1, double x2, double y2) {
        double Value = 0.0;
        Value  = (x1 * x2 + y1 * y2) / (Math.sqrt(x1 * x1 + y1 * y1) * Math.sqrt(x2 * x2 + y2 * y2));
        Value = Math.acos(Value) * 180 /Math.PI;
        return Value;
    }

    /**
     * Angle at (x1, y1) between the directions to (x0, y0) and to (x2, y2). Example: (0,0), (1,0)
     * and (2,0) give 180 degrees, a straight line.
     */
    private double GetAngleAMB(double x0, double y0, double x1, double y1, double x2, double y2) {
        return getAngleAMB(x0 - x1, y0 - y1, x2 - x1, y2 - y1);
    }

    /**
     * Replays lines of hex frames from a fixed external-storage file as offline data. A read error
     * is printed and nothing is replayed.
     */
    private void readTestData() {
        try {
            List<String> lines = BLEFileUtil.readFileToList("/mnt/sdcard/TQL/tData.txt");
            Log.i(TAG, lines.get(0));
            for (int i = 0; i < lines.size(); i++) {
                splitOfflineData(lines.get(i));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one line per dot to dot.txt via BLEFileUtil, giving time, counter, X and Y with
     * their hundredths, force and angle.
     */
    private void saveDotsToLog(Dot dot) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        String szTime = "";
        try {
            Date startDate = formatter.parse("");
            szTime = formatter.format(new Date(startDate.getTime() + dot.timelong));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        float pointX = (float) dot.x + (float) ((float) dot.fx / 100.0);
        float pointY = (float) dot.y + (float) ((float) dot.fy / 100.0);
        BLEFileUtil.writeTxtToFile("timer: " + szTime + " Counter: " + dot.Counter + "  pointX: " + pointX + "  pointY: " + pointY
                + "  force: " + dot.force + "  angle: " + dot.angle, "", "dot.txt");
    }

    /**
     * Forwards legacy scan results to the listener given to FindAllDevices; results are dropped
     * while no listener is set.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (appScanCallBack != null) {
                appScanCallBack.onScanResult(device, rssi, scanRecord);
            }
        }
    };

    private ArrayList<Integer> dotAngleList = new ArrayList<Integer>();
    /**
     * Pen-tilt shift in use, kept across dots until the angle rule in penStrokeDot recomputes it.
     */
    private double goAngleOffsetX, goAngleOffsetY;
    /**
     * Whole-unit and hundredth parts of that shift, with the hundredths possibly negative;
     * penStrokeDot subtracts both from each dot's position.
     */
    private int goxa, goxb, goya, goyb;
}
