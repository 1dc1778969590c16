package com.talverio.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.PenStatus;
import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.talverio.JobTest;
import com.talverio.R;
import com.talverio.bluetooth.BluetoothLeManager;
import com.talverio.stubs.pen.SimulatedPen;
import com.talverio.widget.PaintView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The smart-pen jobs with the simulated pen: picked on the student's my tab, connected by the app's
 * BluetoothLeManager, writing ink on the correcting screen, and its stored strokes and settings.
 */
public class PenJobsTest extends JobTest {
    private static final String MAC = "AA:BB:CC:DD:EE:10";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private SimulatedPen pen;

    @Before
    public void penInRange() {
        pen = new SimulatedPen(app, MAC, "SP_BLE_10");
        new SimulatedPen(app, "AA:BB:CC:DD:EE:11", "HEADSET");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void disconnect() {
        BluetoothLeManager.getInstance().disconnect();
    }

    // Pen1: the selection screen lists only the pen from the scan and returns it
    @Test
    public void studentPicksPenFromScan() {
        MainActivity main = login(STUDENT, PASSWORD);
        SelectBLEDeviceActivity select = openSelect(main);
        assertEquals(1, ((ListView) select.findViewById(R.id.ble_device_listview)).getCount());
        Intent result = pick(select);
        assertEquals(MAC, result.getStringExtra(BluetoothDevice.EXTRA_DEVICE));
        assertEquals("SP_BLE_10", result.getStringExtra(BluetoothDevice.EXTRA_NAME));
    }

    // Pen2: the my tab connects the picked pen and shows it; the selection screen disconnects it
    @Test
    public void myTabConnectsAndDisconnectsPen() {
        MainActivity main = login(STUDENT, PASSWORD);
        connect(main);
        TextView status = main.findViewById(R.id.user_info_smart_pen_status);
        assertEquals(MAC, status.getText().toString());
        SelectBLEDeviceActivity select = openSelect(main);
        assertEquals(MAC, ((TextView) select.findViewById(R.id.device_address)).getText().toString());
        select.findViewById(R.id.device_disconnect).performClick();
        idle();
        assertEquals(main.getString(R.string.user_info_smart_pen_disconnect), status.getText().toString());
    }

    // Pen3: a stroke written with the pen shows as ink on the subjective correcting screen; where
    // that screen scores an extension task it shows no answer to ink, and the stroke is dropped
    @Test
    public void penStrokeInksCorrectingScreen() {
        MainActivity main = login(TEACHER, PASSWORD);
        connected();
        correcting(main, 207, -1);
        pen.write(20, 20, 3);
        waitFor("the dots", () -> shadowOf(app).getBroadcastIntents().stream().filter(i -> "ACTION_RECEIVE_DOT".equals(i.getAction())).count() == 5);
        idle();
        PaintView paint = correcting(main, 201, 1004).findViewById(R.id.teacher_correct_ques_paint_view);
        waitFor("the answer to correct", () -> paint.isShown() && paint.getWidth() > 0);
        pen.write(69, 98, 3);
        waitFor("the ink", () -> paint.getStrokeData().size() == 1);
        // down and three moves; 69 units across a 138-unit page is the middle, and the tip sits
        // 2.9 mm (1.90 units) above the code the pen reads
        List<PointF> ink = paint.getStrokeData().get(0).getPoints();
        assertEquals(4, ink.size());
        assertEquals(paint.getWidth() * 6897 / 13800f, ink.get(0).x, 0.5f);
        assertEquals(paint.getHeight() * 9610 / 19500f, ink.get(0).y, 0.5f);
    }

    // the pen leaving range shows on the my tab as disconnected
    @Test
    public void penDroppingLinkShowsDisconnected() {
        MainActivity main = login(STUDENT, PASSWORD);
        TextView status = main.findViewById(R.id.user_info_smart_pen_status);
        connected();
        assertEquals(MAC, status.getText().toString());
        shadowOf(pen.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(main.getString(R.string.user_info_smart_pen_disconnect), status.getText().toString());
        assertFalse(BluetoothLeManager.getInstance().isConnected());
    }

    // Pen4: handwriting the pen stored while apart downloads, then the pen's store is emptied
    @Test
    public void offlineHandwritingDownloads() {
        pen.writeOffline(60, 90, 2);
        PenCommAgent agent = recording(connected());
        agent.getPenOfflineDataList();
        idle();
        agent.ReqOfflineDataTransfer(true);
        idle();
        // the pen is listed already, so the second call leaves the white-list database open
        agent.addAdrressToWhiteList(MAC);
        agent.addAdrressToWhiteList(MAC);
        agent.RemoveOfflineData();
        idle();
        agent.getPenOfflineDataList();
        idle();
        assertEquals("[list 5, start true, PEN_DOWN, PEN_MOVE, PEN_MOVE, PEN_UP, finished true, deleted true, list 0]", events.toString());
    }

    // Pen5: name, time, auto-off, beep, LED and sensitivity are changed, and read back with the battery
    @Test
    public void penSettingsReadAndChanged() {
        PenCommAgent agent = recording(connected());
        agent.setPenName("SP_BLE_MINE");
        agent.setPenRtc(123456L);
        agent.setPenAutoShutDownTime((short) 30);
        agent.setPenBeepMode(false);
        agent.setPenLedConfig(3);
        agent.setPenSensitivity((short) 1);
        idle();
        agent.getPenAllStatus();
        idle();
        assertEquals("[SP_BLE_MINE 80 123456 30 false 3 1]", events.toString());
    }

    private TeacherCorrectingQuestionActivity correcting(MainActivity main, int task, int question) {
        return open(TeacherCorrectingQuestionActivity.class, new Intent(main, TeacherCorrectingQuestionActivity.class)
                .putExtra("KEY_TASK_ID", task).putExtra("KEY_CLASS_ID", 1).putExtra("KEY_QUESTION_ID", question)).get();
    }

    private SelectBLEDeviceActivity openSelect(MainActivity main) {
        main.findViewById(R.id.user_info_smart_pen_layout).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(24, started.requestCode);
        return open(SelectBLEDeviceActivity.class, started.intent).get();
    }

    private Intent pick(SelectBLEDeviceActivity select) {
        ListView list = select.findViewById(R.id.ble_device_listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        return shadowOf(select).getResultIntent();
    }

    /** Connects the pen through the app's BluetoothLeManager. */
    private PenCommAgent connected() {
        BluetoothLeManager.getInstance().init(app);
        BluetoothLeManager.getInstance().connect(MAC, "SP_BLE_10");
        runConnectSequence();
        return PenCommAgent.GetInstance(app);
    }

    /** Records what PenCommAgent reports, in place of BluetoothLeManager. */
    private PenCommAgent recording(PenCommAgent agent) {
        agent.setTQLPenSignalListener(new TQLPenSignal() {
            public void onOfflineDataList(int n) { events.add("list " + n); }
            public void onStartOfflineDownload(boolean ok) { events.add("start " + ok); }
            public void onReceiveOfflineStrokes(Dot dot) { events.add(dot.type.toString()); }
            public void onFinishedOfflineDownload(boolean ok) { events.add("finished " + ok); }
            public void onPenDeleteOfflineDataResponse(boolean ok) { events.add("deleted " + ok); }
            public void onReceivePenAllStatus(PenStatus s) {
                events.add(s.mPenName + " " + s.mPenBattery + " " + s.mPenTime + " " + s.mPenAutoOffTime + " " + s.mPenBeep
                        + " " + s.mPenLedConfig + " " + s.mPenSensitivity);
            }
        });
        return agent;
    }

    /** The pen is picked on the my tab, which connects it. */
    private void connect(MainActivity main) {
        Intent picked = pick(openSelect(main));
        shadowOf(main).receiveResult(new Intent(main, SelectBLEDeviceActivity.class), Activity.RESULT_OK, picked);
        runConnectSequence();
    }

    /** PenCommAgent's on-connect commands go out over 2.4 s. */
    private static void runConnectSequence() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
