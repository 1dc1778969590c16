/*
 * A process-wide singleton: init registers it with PenCommAgent as the signal listener, connect
 * and disconnect drive the link, and the agent's callbacks update connectedAddress and turn into
 * broadcasts. Every other call must follow init, since penCommAgent is null before it. After
 * release, callbacks still update the state, but nothing is broadcast or saved to the prefs.
 */
package com.talverio.bluetooth;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.talverio.util.PrefsHelper;

/**
 * The app's side of the smart pen: connects and disconnects it through PenCommAgent, keeps the
 * connected pen's address and name in the prefs, and tells the screens by broadcast:
 * ACTION_GATT_CONNECTED (extra bleDeviceAddress), ACTION_GATT_DISCONNECTED,
 * ACTION_GATT_SERVICES_DISCOVERED and, for each written dot, ACTION_RECEIVE_DOT with the Dot
 * under EXTRA_DOT. Broadcasts stay inside the app's package.
 */
public class BluetoothLeManager implements TQLPenSignal {
    public static final String EXTRA_DOT = "dot";

    private static BluetoothLeManager instance;
    /**
     * The application context, or null after release. broadcast and the prefs writes skip their
     * work while it is null.
     */
    private Context context;
    private PenCommAgent penCommAgent;
    /**
     * Remembered by connect so that onConnected, which takes no arguments, knows which pen joined.
     */
    private String connectingAddress;
    private String connectingName;
    /**
     * Null whenever no pen is connected. It is set in onConnected and cleared in onDisconnected.
     */
    private String connectedAddress;

    /**
     * Synchronized, so two threads making the first call at once still share one instance.
     */
    public static synchronized BluetoothLeManager getInstance() {
        if (instance == null) {
            instance = new BluetoothLeManager();
        }
        return instance;
    }

    /**
     * Call on the main thread; PenCommAgent's timers run on the thread that first creates it.
     */
    public void init(Context context) {
        // Only the application context is kept, so the manager does not hold on to a screen's
        // context.
        this.context = context.getApplicationContext();
        // The cast throws ClassCastException if the application context is not an Application.
        penCommAgent = PenCommAgent.GetInstance((Application) this.context);
        penCommAgent.setTQLPenSignalListener(this);
    }

    /**
     * Stops broadcasting until the next init. The pen link is left as it is.
     */
    public void release(Context context) {
        this.context = null;
    }

    public void connect(String address, String name) {
        connectingAddress = address;
        connectingName = name;
        penCommAgent.connect(address);
    }

    public void disconnect() {
        // Does nothing when no pen is connected.
        if (connectedAddress != null) {
            disconnect(connectedAddress);
        }
    }

    /**
     * Closing the link right after disconnecting may swallow the pen's own disconnect event, so
     * the disconnect is reported here when it has not been already.
     */
    public void disconnect(String address) {
        penCommAgent.disconnect(address);
        // Only the connected pen's address triggers the report; any other address is just passed
        // to the agent.
        if (address.equals(connectedAddress)) {
            onDisconnected();
        }
    }

    public boolean isConnected() {
        // False before init, while penCommAgent is still null.
        return penCommAgent != null && penCommAgent.isConnect();
    }

    public String getConnectedAddress() {
        return connectedAddress;
    }

    /**
     * The device as the pen screens name it: its address.
     */
    public String getConnectedDevice() {
        return connectedAddress;
    }

    @Override
    public void onConnected() {
        // Copies the pending address, since the callback itself carries none.
        connectedAddress = connectingAddress;
        if (context != null) {
            // Saved only while a context is held, so a connection made after release is not
            // remembered.
            PrefsHelper.putString2(context, "SMART_PEN_CONNECTED_MAC", connectingAddress);
            PrefsHelper.putString2(context, "SMART_PEN_CONNECTED_NAME", connectingName);
        }
        broadcast(new Intent("ACTION_GATT_CONNECTED").putExtra("bleDeviceAddress", connectingAddress));
    }

    @Override
    public void onDisconnected() {
        connectedAddress = null;
        broadcast(new Intent("ACTION_GATT_DISCONNECTED"));
    }

    /**
     * The pen's MAC is the first answer on the command service that the connect sequence asks
     * for, so the services are found and their notifications are on.
     */
    @Override
    public void onReceivePenMac(String penMac) {
        broadcast(new Intent("ACTION_GATT_SERVICES_DISCOVERED"));
    }

    @Override
    public void onReceiveDot(Dot dot) {
        broadcast(new Intent("ACTION_RECEIVE_DOT").putExtra(EXTRA_DOT, dot));
    }

    private void broadcast(Intent intent) {
        // Read once into a local, so a release between the check and the send cannot null it
        // mid-call.
        Context ctx = context;
        if (ctx != null) {
            ctx.sendBroadcast(intent.setPackage(ctx.getPackageName()));
        }
    }
}
