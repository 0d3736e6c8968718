package talvator.belsaren;

import android.content.Context;
import android.util.Log;

import com.garmin.android.connectiq.IQDevice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The link to the Connect IQ simulator: a TCP connection to the adb port on this machine's
 * loopback. Messages go both ways framed by a four-byte big-endian length.
 */
public class SimulatorConnection {
    private static final String TAG = "BelsaRen/Simulator";
    /**
     * One shared link for the process; getInstance always returns it.
     */
    private static final SimulatorConnection INSTANCE = new SimulatorConnection();
    /** The simulator as the SDK lists it (com.garmin.android.connectiq.b). */
    private static final long SIMULATOR_DEVICE_ID = 12345L;
    private static final String SIMULATOR_NAME = "Simulator";

    /**
     * Read only by init, so a change takes effect at the next connect, not on a live link.
     */
    private int port;
    private volatile Socket socket;
    private DataOutputStream output;
    private volatile StatusListener statusListener;
    private volatile MessageListener messageListener;

    public static SimulatorConnection getInstance() {
        return INSTANCE;
    }

    /** Port the simulator listens on (the adb port). */
    public void setPort(int port) {
        this.port = port;
    }

    /** Connects to the simulator unless connected; on return the link is up or the simulator is not there. */
    public synchronized void init(Context context) {
        // Repeated calls keep the live link instead of opening a second socket.
        if (isConnected()) return;
        try {
            Socket connected = new Socket(InetAddress.getLoopbackAddress(), port);
            output = new DataOutputStream(connected.getOutputStream());
            // Set only after output is ready; socket alone marks the link as up.
            socket = connected;
            Thread reader = new Thread(() -> receive(connected), "belsaren-simulator");
            // Daemon, so the reader does not keep the process alive.
            reader.setDaemon(true);
            reader.start();
            reportStatus(IQDevice.DeviceStatus.CONNECTED);
        } catch (IOException e) {
            // Failure is only logged: socket stays null and no status is reported.
            Log.w(TAG, "simulator not reachable on port " + port, e);
        }
    }

    public boolean isConnected() {
        return socket != null;
    }

    /** Sends one message; false when the link is down or the write fails. */
    public synchronized boolean sendMessage(byte[] message) {
        if (!isConnected()) return false;
        try {
            // The length goes first, then the bytes; flush sends the frame at once.
            output.writeInt(message.length);
            output.write(message);
            output.flush();
            return true;
        } catch (IOException e) {
            Log.w(TAG, "send to the simulator failed", e);
            return false;
        }
    }

    public boolean hasStatusListener() {
        return statusListener != null;
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /** Receives each message the simulator sends, on the link's reader thread. */
    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    /** Reads messages until the simulator closes the link. */
    private void receive(Socket connected) {
        try {
            DataInputStream input = new DataInputStream(connected.getInputStream());
            while (true) {
                // Blocks until a whole frame arrives. End of stream throws an IOException and ends
                // the loop.
                byte[] message = new byte[input.readInt()];
                input.readFully(message);
                // Read once per message, so a change made meanwhile cannot null it between the
                // check and the call.
                MessageListener listener = messageListener;
                // The listener runs on this thread; a slow listener holds up the next read.
                if (listener != null) listener.onMessage(message);
            }
        } catch (IOException e) {
            Log.i(TAG, "simulator link closed");
        }
        synchronized (this) {
            try {
                connected.close();
            } catch (IOException ignored) {
            }
            // Clears socket only if it is still this link, so a newer connection stays in place.
            if (socket == connected) socket = null;
        }
        // Reported outside the lock, so other threads are not held while the listener runs.
        reportStatus(IQDevice.DeviceStatus.NOT_CONNECTED);
    }

    private void reportStatus(IQDevice.DeviceStatus status) {
        StatusListener listener = statusListener;
        // Each report builds a new IQDevice with the fixed simulator id and name.
        if (listener != null) listener.onStatusChanged(new IQDevice(SIMULATOR_DEVICE_ID, SIMULATOR_NAME), status);
    }

    public interface StatusListener {
        void onStatusChanged(IQDevice device, IQDevice.DeviceStatus status);
    }

    /** Receives the bytes of one message from the simulator. */
    public interface MessageListener {
        void onMessage(byte[] message);
    }
}
