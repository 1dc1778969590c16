/*
 * Runs on its own thread: connects an RFCOMM socket to the paired pen, reads until the stream ends
 * or fails, and posts each batch of complete 10-byte packets as message 0. Bytes of an unfinished
 * packet wait in the buffer for the next read; whatever is left when the stream ends is dropped.
 * The socket is closed on every exit.
 */
package com.midera.tqlpencomm.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads the pen's stored strokes over a classic Bluetooth serial port (RFCOMM) link and posts
 * them to the handler as byte[] of whole 10-byte packets (Message.obj).
 */
public class ClientThread implements Runnable {
    private static final String TAG = "ClientThread";
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler handler;

    public ClientThread(BluetoothAdapter adapter, BluetoothDevice device, Handler handler) {
        this.adapter = adapter;
        this.device = device;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (device == null) {
            return;
        }
        BluetoothSocket socket = null;
        try {
            // Discovery is cancelled first because an ongoing discovery slows down a connect.
            adapter.cancelDiscovery();
            // the paired pen's own serial-port service
            socket = device.createRfcommSocketToServiceRecord(device.getUuids()[0].getUuid());
            socket.connect();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[1000];
            // Count of received bytes at the front of buffer not yet posted; after each pass it is
            // below 10.
            int pending = 0;
            int n;
            while ((n = in.read(buffer, pending, buffer.length - pending)) > 0) {
                pending += n;
                // Example: 23 bytes pending gives whole 20; those 20 bytes are posted as a copy,
                // the last 3 move to the front and pending becomes 3.
                int whole = pending - pending % 10;
                if (whole > 0) {
                    handler.obtainMessage(0, Arrays.copyOf(buffer, whole)).sendToTarget();
                    System.arraycopy(buffer, whole, buffer, 0, pending - whole);
                    pending -= whole;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "spp link closed: " + e);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
