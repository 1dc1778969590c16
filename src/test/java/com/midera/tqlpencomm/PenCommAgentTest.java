package com.midera.tqlpencomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.talverio.bluetooth.BluetoothLeManager;
import com.talverio.stubs.pen.SimulatedPen;
import com.talverio.util.PrefsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The pen jobs at the level of PenCommAgent and BluetoothLeManager, with the simulated pen.
 * PenCommAgent is a process-wide singleton, so every test connects its own pen and disconnects it.
 */
@RunWith(RobolectricTestRunner.class)
public class PenCommAgentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    @After
    public void disconnect() {
        BluetoothLeManager.getInstance().disconnect();
    }

    // Pen1: a scan finds the pen by its SP_BLE name
    @Test
    public void scanFindsPen() {
        new SimulatedPen(app, "AA:BB:CC:DD:EE:01", "SP_BLE_01");
        List<BluetoothDevice> found = new ArrayList<>();
        PenCommAgent.GetInstance(app).FindAllDevices(new BLEScanner.OnBLEScanListener() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
                found.add(device);
            }

            @Override
            public void onScanFailed(BLEException exception) {
            }
        });
        assertEquals(1, found.size());
        assertEquals("AA:BB:CC:DD:EE:01", found.get(0).getAddress());
        assertEquals("SP_BLE_01", found.get(0).getName());
    }

    // Pen2: connect saves the pen and broadcasts its state; disconnect broadcasts again
    @Test
    public void connectAndDisconnect() {
        SimulatedPen pen = connect("AA:BB:CC:DD:EE:02", "SP_BLE_02");
        BluetoothLeManager manager = BluetoothLeManager.getInstance();
        assertTrue(manager.isConnected());
        assertEquals("AA:BB:CC:DD:EE:02", manager.getConnectedAddress());
        assertEquals("AA:BB:CC:DD:EE:02", PrefsHelper.getString(app, "SMART_PEN_CONNECTED_MAC"));
        assertEquals("SP_BLE_02", PrefsHelper.getString(app, "SMART_PEN_CONNECTED_NAME"));
        assertEquals("ACTION_GATT_CONNECTED", broadcasts.get(0).getAction());
        assertEquals("ACTION_GATT_SERVICES_DISCOVERED", broadcasts.get(1).getAction());

        manager.disconnect(pen.device.getAddress());
        idle();
        assertFalse(manager.isConnected());
        assertEquals("ACTION_GATT_DISCONNECTED", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    // Pen3: a stroke on paper arrives as DOWN, MOVE.., UP dots in the ACTION_RECEIVE_DOT broadcast
    @Test
    public void strokeReachesDotBroadcast() throws InterruptedException {
        SimulatedPen pen = connect("AA:BB:CC:DD:EE:03", "SP_BLE_03");
        broadcasts.clear();
        pen.write(50, 80, 3);
        idle();
        for (int i = 0; i < 200 && (broadcasts.isEmpty() || dot(broadcasts.size() - 1).type != Dot.DotType.PEN_UP); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(5, broadcasts.size());
        assertEquals(Dot.DotType.PEN_DOWN, dot(0).type);
        assertEquals(Dot.DotType.PEN_MOVE, dot(1).type);
        assertEquals(Dot.DotType.PEN_UP, dot(4).type);
        // the tip is 2.9 mm from the code reader: at angle 90 the dot moves 1.90 up the page
        assertEquals(49, dot(0).x);
        assertEquals(97, dot(0).fx);
        assertEquals(78, dot(0).y);
        assertEquals(10, dot(0).fy);
        assertEquals(50, dot(1).x);
    }

    // Pen4: strokes stored in the pen download, then the pen's store is emptied
    @Test
    public void offlineDownload() {
        SimulatedPen pen = new SimulatedPen(app, "AA:BB:CC:DD:EE:04", "SP_BLE_04");
        pen.writeOffline(60, 90, 2);
        pen.writeOffline(70, 90, 2);
        connect(pen);
        PenCommAgent agent = record();
        agent.getPenOfflineDataList();
        idle();
        agent.ReqOfflineDataTransfer(true);
        idle();
        agent.RemoveOfflineData();
        idle();
        assertTrue(events.contains("progress 100"));
        events.removeIf(e -> e.startsWith("progress"));
        assertEquals("[list 10, start true, offline PEN_DOWN, offline PEN_MOVE, offline PEN_MOVE, offline PEN_UP, "
                + "offline PEN_DOWN, offline PEN_MOVE, offline PEN_MOVE, offline PEN_UP, finished true, deleted true]", events.toString());
        agent.getPenOfflineDataList();
        idle();
        assertEquals("list 0", events.get(events.size() - 1));
    }

    // Pen5: name, battery, time and a setting are read and changed; the full status is current
    @Test
    public void readAndChangeSettings() {
        connect("AA:BB:CC:DD:EE:05", "SP_BLE_05");
        PenCommAgent agent = record();
        agent.getPenName();
        agent.getPenPowerStatus();
        agent.setPenName("SP_BLE_MINE");
        agent.setPenRtc(123456L);
        agent.setPenBeepMode(false);
        agent.setPenLedConfig(3);
        idle();
        agent.getPenName();
        agent.getPenRtc();
        agent.getPenBeepMode();
        idle();
        assertEquals("[name SP_BLE_05, battery 80 false, name set true, time set true, beep set true, led set true, "
                + "name SP_BLE_MINE, time 123456, beep false]", events.toString());
        events.clear();
        agent.getPenAllStatus();
        idle();
        assertEquals("[all SP_BLE_MINE 3]", events.toString());
    }

    private SimulatedPen connect(String address, String name) {
        SimulatedPen pen = new SimulatedPen(app, address, name);
        connect(pen);
        return pen;
    }

    private void connect(SimulatedPen pen) {
        IntentFilter filter = new IntentFilter("ACTION_GATT_CONNECTED");
        filter.addAction("ACTION_GATT_DISCONNECTED");
        filter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("ACTION_RECEIVE_DOT");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        BluetoothLeManager.getInstance().init(app);
        BluetoothLeManager.getInstance().connect(pen.device.getAddress(), pen.device.getName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    }

    private PenCommAgent record() {
        PenCommAgent agent = PenCommAgent.GetInstance(app);
        agent.setTQLPenSignalListener(new TQLPenSignal() {
            public void onOfflineDataList(int n) { events.add("list " + n); }
            public void onStartOfflineDownload(boolean ok) { events.add("start " + ok); }
            public void onDownloadOfflineProgress(int percent) { events.add("progress " + percent); }
            public void onReceiveOfflineStrokes(Dot dot) { events.add("offline " + dot.type); }
            public void onFinishedOfflineDownload(boolean ok) { events.add("finished " + ok); }
            public void onPenDeleteOfflineDataResponse(boolean ok) { events.add("deleted " + ok); }
            public void onReceivePenName(String name) { events.add("name " + name); }
            public void onPenNameSetupResponse(boolean ok) { events.add("name set " + ok); }
            public void onReceivePenBattery(byte level, Boolean charging) { events.add("battery " + level + " " + charging); }
            public void onPenTimetickSetupResponse(boolean ok) { events.add("time set " + ok); }
            public void onReceivePenTime(long time) { events.add("time " + time); }
            public void onPenBeepSetUpResponse(boolean ok) { events.add("beep set " + ok); }
            public void onReceivePenBeepModel(Boolean beep) { events.add("beep " + beep); }
            public void onPenLedConfigResponse(boolean ok) { events.add("led set " + ok); }
            public void onReceivePenAllStatus(PenStatus status) { events.add("all " + status.mPenName + " " + status.mPenLedConfig); }
        });
        return agent;
    }

    private Dot dot(int i) {
        return (Dot) broadcasts.get(i).getSerializableExtra(BluetoothLeManager.EXTRA_DOT);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
