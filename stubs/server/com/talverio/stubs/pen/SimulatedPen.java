/*
 * Stands in for the smart pen, a Bluetooth LE device, under Robolectric's Bluetooth shadows. It
 * is found by a scan, takes the GATT link, answers each command on the command service from the
 * state it keeps ([reply op, length, payload], reply op = request op + 1), sends live strokes on
 * the stroke service and serves the strokes it stored offline on the offline service. Replies
 * are posted to the main looper: idle it to deliver them.
 */
package com.talverio.stubs.pen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.midera.tqlpencomm.Constants;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SimulatedPen extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public final BluetoothDevice device;
    private final String name;
    /**
     * Stored values by their read opcode; the write opcode (read + 2) replaces them.
     */
    private final Map<Integer, byte[]> values = new HashMap<>();
    private final List<byte[]> offlinePackets = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic strokeNotify;
    private BluetoothGattCharacteristic commandNotify;
    private BluetoothGattCharacteristic offlineNotify;
    private int counter;

    /**
     * Turns Bluetooth LE on and puts a pen with this address and name in range of the next scan.
     */
    public SimulatedPen(Application application, String address, String name) {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        this.name = name;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        reset();
    }

    private void reset() {
        values.put(Constants.CMD_READ_NAME & 0xff, name.getBytes());
        values.put(Constants.CMD_READ_MAC & 0xff, macBytes(device.getAddress()));
        values.put(Constants.CMD_READ_FIRMWARE & 0xff, "1.0".getBytes());
        values.put(Constants.CMD_READ_BATTERY & 0xff, new byte[]{80, 0});
        values.put(Constants.CMD_READ_TIME & 0xff, new byte[4]);
        values.put(Constants.CMD_READ_AUTOOFFTIME & 0xff, new byte[]{20, 0});
        values.put(Constants.CMD_READ_AUTOONMODE & 0xff, new byte[]{0});
        values.put(Constants.CMD_READ_BEEP & 0xff, new byte[]{1});
        values.put(Constants.CMD_MCUFIRMWARE & 0xff, new byte[]{1, 0, 1, 2, 0, 0});
        values.put(Constants.CMD_CUSTOMER_ID & 0xff, new byte[4]);
        values.put(Constants.CMD_READ_SENSITIVITY & 0xff, new byte[]{2});
        values.put(Constants.CMD_READ_LED & 0xff, new byte[]{1});
        values.put(Constants.READ_PEN_TYPE & 0xff, new byte[]{1});
        values.put(Constants.READ_PEN_DOTTYPE & 0xff, new byte[]{0});
        values.put(Constants.READ_PEN_DATATYPE & 0xff, new byte[]{0});
        values.put(Constants.READ_PENENABLE_LED & 0xff, new byte[]{1});
    }

    /**
     * A stroke written while connected: down at (x, y) in page units, steps of one unit to the
     * right, then up.
     */
    public void write(int x, int y, int steps) {
        send(strokeNotify, concat(stroke(x, y, steps)));
    }

    /**
     * A stroke written while not connected: kept for the offline download.
     */
    public void writeOffline(int x, int y, int steps) {
        offlinePackets.addAll(stroke(x, y, steps));
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        strokeNotify = addService(Constants.STROKE_SERVICE_UUID, Constants.STROKE_NOTIFY_CHAR_UUID, Constants.STROKE_WRITE_CHAR_UUID);
        commandNotify = addService(Constants.COMMAND_SERVICE_UUID, Constants.COMMAND_NOTIFY_CHAR_UUID, Constants.COMMAND_WRITE_CHAR_UUID);
        offlineNotify = addService(Constants.OFFLINE_SERVICE_UUID, Constants.OFFLINE_NOTIFY_CHAR_UUID, Constants.OFFLINE_WRITE_CHAR_UUID);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(this);
        // connect() marks the shadow link up and reports STATE_CONNECTED, after connectGatt returns
        main.post(gatt::connect);
    }

    private BluetoothGattCharacteristic addService(UUID service, UUID notify, UUID write) {
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        n.addDescriptor(new BluetoothGattDescriptor(Constants.DESCRIPTOR_CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(n);
        s.addCharacteristic(new BluetoothGattCharacteristic(write, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(s);
        shadowOf(gatt).allowCharacteristicNotification(n);
        return n;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        byte[] request = characteristic.getValue().clone();
        app.onCharacteristicWrite(g, characteristic, status);
        answer(request);
    }

    private void answer(byte[] request) {
        int op = request[0] & 0xff;
        byte[] payload = Arrays.copyOfRange(request, 2, 2 + request[1]);
        if (op == (Constants.CMD_OFFLINE_INFO & 0xff)) {
            int bytes = offlinePackets.size() * 10;
            reply(op + 1, new byte[]{(byte) bytes, (byte) (bytes >> 8), (byte) (bytes >> 16), (byte) (bytes >> 24)});
        } else if (op == (Constants.CMD_WRITE_OFFLINE_UPLOAD & 0xff) && payload[0] == 1) {
            reply(op + 1, new byte[]{0});
            for (byte[] packet : offlinePackets) {
                send(offlineNotify, packet);
            }
            reply(Constants.NOTIFY_OFFLINE_END_STATUS, new byte[]{0});
        } else if (op == (Constants.CMD_WRITE_OFFLINE_UPLOAD & 0xff)) {
            reply(Constants.NOTIFY_OFFLINE_STOP_STATUS, new byte[]{0});
        } else if (op == (Constants.CMD_OFFLINE_DELET & 0xff)) {
            offlinePackets.clear();
            reply(op + 1, new byte[]{0});
        } else if (op == (Constants.CMD_WRITE_FACTORYRESET & 0xff)) {
            reset();
            reply(op + 1, new byte[]{0});
        } else if (op == (Constants.WRITE_CHANGE_APPLED & 0xff)) {
            reply(Constants.NOTIFY_WRIYE_CHANGE_APPLED, payload);
        } else if (values.containsKey(op)) {
            reply(op + 1, values.get(op));
        } else if (values.containsKey(op - 2)) {
            values.put(op - 2, payload);
            reply(op + 1, new byte[]{0});
        } else {
            // a status for the rest (offline confirm and the like)
            reply(op + 1, new byte[]{0});
        }
    }

    private void reply(int op, byte[] payload) {
        byte[] value = new byte[payload.length + 2];
        value[0] = (byte) op;
        value[1] = (byte) payload.length;
        System.arraycopy(payload, 0, value, 2, payload.length);
        send(commandNotify, value);
    }

    private void send(BluetoothGattCharacteristic characteristic, byte[] value) {
        main.post(() -> {
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic, value);
        });
    }

    /**
     * Base position (FE 01), tip down (FE 02), one sample per step (FC, offsets from the base), and
     * a sample with force 0 for the pen lifting. Angle 90, force 300, clock from the pen's time.
     */
    private List<byte[]> stroke(int x, int y, int steps) {
        byte[] t = values.get(Constants.CMD_READ_TIME & 0xff);
        int angle = 90;
        int force = 300;
        List<byte[]> packets = new ArrayList<>();
        packets.add(new byte[]{(byte) 0xfe, 1, 0x60, 0, (byte) ((x >> 8) & 0x3f), (byte) x, 0, 0, (byte) (y >> 6), (byte) ((y & 0x3f) << 2)});
        packets.add(new byte[]{(byte) 0xfe, 2, (byte) (angle >> 6), (byte) ((angle & 0x3f) << 2 | force >> 8), (byte) force, (byte) ++counter, t[0], t[1], t[2], t[3]});
        for (int i = 1; i <= steps + 1; i++) {
            int f = i <= steps ? force : 0;
            packets.add(new byte[]{(byte) 0xfc, 10, (byte) (0x64 | i >> 6), (byte) ((i & 0x3f) << 2), 0x04, 0, (byte) (angle >> 6),
                    (byte) ((angle & 0x3f) << 2 | f >> 8), (byte) f, (byte) ++counter});
        }
        return packets;
    }

    private static byte[] concat(List<byte[]> packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : packets) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static byte[] macBytes(String address) {
        String[] parts = address.split(":");
        byte[] mac = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return mac;
    }
}
