/*
 * Lists the MIDI ports of attached devices, opens devices and ports when a client asks, and passes
 * incoming MIDI and connection results to one listener. Device-added and device-removed callbacks
 * arrive on the main looper and update the port lists and the open state. Connect requests go into
 * a queue that a background HandlerThread works through: it opens each device at most once, then
 * opens the requested port and records it in maps keyed by MidiDeviceInfo. Every opened output
 * port is connected to the single framer built on the dispatcher, and sendToConnectedInputs writes
 * to every opened input port. onCreate must run before any connect call because it creates the
 * opener handler, and onDestroy stops that thread before it closes ports and then devices.
 */
package net.raltenix.midiconnector;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.raltenix.midiconnector.miditools.MidiDeviceMonitor;
import net.raltenix.midiconnector.miditools.MidiFramer;
import net.raltenix.midiconnector.miditools.MidiPortWrapper;

/**
 * A bound service; clients get this instance through LocalBinder and then call its public methods
 * directly.
 */
public class MidiConnectorService extends Service {
    private final IBinder mBinder = new LocalBinder();
    /**
     * The only receiver of results and MIDI data; every use checks for null, and the calls come
     * from the main looper, the opener thread and whichever thread delivers output-port data.
     */
    private MidiConnectorListener listener;

    private MyDeviceCallback deviceCallback = new MyDeviceCallback();

    /**
     * Only addDevice and removeDevice change these two lists, and both are reached from onCreate
     * and the main-looper device callbacks.
     */
    private final List<MidiPortWrapper> inputPorts = new ArrayList<>();
    private final List<MidiPortWrapper> outputPorts = new ArrayList<>();
    /**
     * Keyed by MidiDeviceInfo. A device is opened once and shared by all its ports, and each
     * device has a list of the ports opened on it. Ports are opened on the opener thread, closed
     * on the main thread and sent to from the clock's thread too, hence the concurrent collections.
     */
    private final Map<MidiDeviceInfo, MidiDevice> openedDevices = new ConcurrentHashMap<>();
    /**
     * The per-device lists are CopyOnWriteArrayLists, so sendToConnectedInputs can iterate them
     * while the opener thread adds ports.
     */
    private final Map<MidiDeviceInfo, List<MidiInputPort>> connectedInputPorts = new ConcurrentHashMap<>();
    private final Map<MidiDeviceInfo, List<MidiOutputPort>> connectedOutputPorts = new ConcurrentHashMap<>();

    private MidiManager mMidiManager;
    private HandlerThread deviceOpenerThread;
    private DeviceOpenerHandler deviceOpenerHandler;

    private final MidiReceiver dispatcher = new MyMidiReceiver();
    /**
     * Every opened output port connects to this one framer, so data from all devices goes to the
     * same listener.
     */
    private final MidiFramer mFramer = new MidiFramer(dispatcher);

    public class LocalBinder extends Binder {
        public MidiConnectorService getService() {
            // Return this instance so clients can call public methods
            return MidiConnectorService.this;
        }
    }

    /**
     * Adds one wrapper per port index; a device with 2 inputs and 1 output adds (input, 0) and
     * (input, 1) to inputPorts and (output, 0) to outputPorts.
     */
    private void addDevice(MidiDeviceInfo deviceInfo) {
        final int numInputs = deviceInfo.getInputPortCount();
        for (int i = 0; i < numInputs; i++) {
            inputPorts.add(new MidiPortWrapper(deviceInfo, MidiDeviceInfo.PortInfo.TYPE_INPUT, i));
        }

        final int numOutputs = deviceInfo.getOutputPortCount();
        for (int i = 0; i < numOutputs; i++) {
            outputPorts.add(new MidiPortWrapper(deviceInfo, MidiDeviceInfo.PortInfo.TYPE_OUTPUT, i));
        }
    }

    private void loadDevices() {
        for (MidiDeviceInfo deviceInfo : mMidiManager.getDevices()) {
            addDevice(deviceInfo);
        }
    }

    /**
     * List.remove matches by equals on freshly built wrappers with the same device info, type and
     * index as the ones addDevice created.
     */
    private void removeDevice(MidiDeviceInfo deviceInfo) {
        final int numInputs = deviceInfo.getInputPortCount();
        for (int i = 0; i < numInputs; i++) {
            inputPorts.remove(new MidiPortWrapper(deviceInfo, MidiDeviceInfo.PortInfo.TYPE_INPUT, i));
        }

        final int numOutputs = deviceInfo.getOutputPortCount();
        for (int i = 0; i < numOutputs; i++) {
            outputPorts.remove(new MidiPortWrapper(deviceInfo, MidiDeviceInfo.PortInfo.TYPE_OUTPUT, i));
        }

        MidiDevice device = openedDevices.get(deviceInfo);
        if (device != null) {
            // Its ports are closed before the device, as in onDestroy.
            disconnectInputPort(new MidiPortWrapper(deviceInfo, MidiDeviceInfo.PortInfo.TYPE_INPUT, 0));
            disconnectOutputPort(new MidiPortWrapper(deviceInfo, MidiDeviceInfo.PortInfo.TYPE_OUTPUT, 0));
            try {
                device.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            openedDevices.remove(deviceInfo);
        }

        // These run even when the device was never opened, so no leftover entries for it survive.
        connectedInputPorts.remove(deviceInfo);
        connectedOutputPorts.remove(deviceInfo);
    }

    /**
     * Returns at once; the outcome arrives later on the opener thread as onInputPortConnected,
     * onInputPortConnectionFailed or onDeviceOpenFailed.
     */
    public void connectInputPort(MidiPortWrapper port) {
        deviceOpenerHandler.openPort(port);
    }

    /**
     * Uses the same queue as connectInputPort; the wrapper's type decides which port kind is
     * opened.
     */
    public void connectOutputPort(MidiPortWrapper port) {
        deviceOpenerHandler.openPort(port);
    }

    /**
     * Closes all input ports opened on the port's device, not only the given index, and leaves the
     * device itself open; it does nothing if the device is not open.
     */
    public void disconnectInputPort(MidiPortWrapper port) {
        MidiDeviceInfo deviceInfo = port.getDeviceInfo();
        MidiDevice device = openedDevices.get(deviceInfo);
        if (device != null) {
            List<MidiInputPort> ports = connectedInputPorts.get(deviceInfo);
            if (ports != null) {
                for (MidiInputPort inputPort : ports) {
                    try {
                        inputPort.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            connectedInputPorts.remove(deviceInfo);
        }
    }

    /**
     * Like disconnectInputPort: closes every output port of the device and keeps the device open.
     */
    public void disconnectOutputPort(MidiPortWrapper port) {
        MidiDeviceInfo deviceInfo = port.getDeviceInfo();
        MidiDevice device = openedDevices.get(deviceInfo);
        if (device != null) {
            List<MidiOutputPort> ports = connectedOutputPorts.get(deviceInfo);
            if (ports != null) {
                for (MidiOutputPort outputPort : ports) {
                    try {
                        outputPort.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            connectedOutputPorts.remove(deviceInfo);
        }
    }

    /**
     * Linear search, inputs before outputs; two devices with the same manufacturer, product and
     * name give equal ids, so the first match wins, and null means no match.
     */
    public MidiPortWrapper findPortById(String id) {
        for (MidiPortWrapper port : inputPorts) {
            if (id.equals(getId(port))) {
                return port;
            }
        }
        for (MidiPortWrapper port : outputPorts) {
            if (id.equals(getId(port))) {
                return port;
            }
        }
        return null;
    }

    /**
     * Bundle.getString gives null for a missing property and concatenation turns that into "null";
     * manufacturer "M", product "P", name "N", input port 0 gives "M:P:N:1:0", since TYPE_INPUT is
     * 1.
     */
    public String getId(MidiPortWrapper port) {
        MidiDeviceInfo deviceInfo = port.getDeviceInfo();
        return deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER) + ":" +
                deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT) + ":" +
                deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME) + ":" +
                port.getType() + ":" +
                port.getPortIndex();
    }

    /**
     * The view is live, not a snapshot, so it reflects later additions and removals.
     */
    public List<MidiPortWrapper> getInputPorts() {
        return Collections.unmodifiableList(inputPorts);
    }

    public List<MidiPortWrapper> getOutputPorts() {
        return Collections.unmodifiableList(outputPorts);
    }

    /**
     * A port counts as connected when its device's list holds an opened port with the same port
     * number; any other type returns false.
     */
    public boolean isPortConnected(MidiPortWrapper port) {
        switch (port.getType()) {
            case MidiDeviceInfo.PortInfo.TYPE_INPUT:
                List<MidiInputPort> inputPorts = connectedInputPorts.get(port.getDeviceInfo());
                if (inputPorts != null) {
                    for (MidiInputPort p : inputPorts) {
                        if (p.getPortNumber() == port.getPortIndex()) {
                            return true;
                        }
                    }
                }
                break;
            case MidiDeviceInfo.PortInfo.TYPE_OUTPUT:
                List<MidiOutputPort> outputPorts = connectedOutputPorts.get(port.getDeviceInfo());
                if (outputPorts != null) {
                    for (MidiOutputPort p : outputPorts) {
                        if (p.getPortNumber() == port.getPortIndex()) {
                            return true;
                        }
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMidiManager = (MidiManager) getSystemService(Context.MIDI_SERVICE);
        // The main-looper handler makes add and remove callbacks run on the main thread, the same
        // thread that reads the port lists.
        MidiDeviceMonitor.getInstance(mMidiManager).registerDeviceCallback(deviceCallback, new Handler(Looper.getMainLooper()));

        // The handler must exist before loadDevices and before any client calls connect.
        deviceOpenerThread = new HandlerThread("DeviceOpener");
        deviceOpenerThread.start();
        deviceOpenerHandler = new DeviceOpenerHandler(deviceOpenerThread.getLooper());

        loadDevices();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MidiDeviceMonitor.getInstance(mMidiManager).unregisterDeviceCallback(deviceCallback);

        // quitSafely lets messages already due finish, and join waits for the thread to end, so
        // the opener cannot add ports while the loops below close them.
        deviceOpenerThread.quitSafely();
        try {
            deviceOpenerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Ports are closed before the devices they were opened on.
        for (List<MidiInputPort> ports : connectedInputPorts.values()) {
            for (MidiInputPort port : ports) {
                try {
                    port.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        connectedInputPorts.clear();
        for (List<MidiOutputPort> ports : connectedOutputPorts.values()) {
            for (MidiOutputPort port : ports) {
                try {
                    port.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        connectedOutputPorts.clear();
        for (MidiDevice device : openedDevices.values()) {
            try {
                device.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        openedDevices.clear();
    }

    // Keeps the port lists in sync with attached and detached devices
    private class MyDeviceCallback extends MidiManager.DeviceCallback {
        /**
         * Adds the ports before telling the listener, so a listener that reads getInputPorts
         * already sees them.
         */
        @Override
        public void onDeviceAdded(MidiDeviceInfo info) {
            addDevice(info);
            if (listener != null) {
                listener.onDeviceAdded(info);
            }
        }
        @Override
        public void onDeviceRemoved(MidiDeviceInfo info) {
            removeDevice(info);
            if (listener != null) {
                listener.onDeviceRemoved(info);
            }
        }
        @Override
        public void onDeviceStatusChanged(MidiDeviceStatus status) {
            super.onDeviceStatusChanged(status);
        }
    }

    /**
     * Wrapped by mFramer; if no listener is set, incoming data is dropped.
     */
    private class MyMidiReceiver extends MidiReceiver {
        @Override
        public void onSend(byte[] data, int offset, int count, long timestamp) throws IOException {
            if (listener != null) {
                listener.onSend(data, offset, count, timestamp);
            }
        }
    }

    /**
     * Writes the same bytes to every connected input port of every device, and a port that throws
     * is logged while the rest still receive the data.
     */
    public void sendToConnectedInputs(byte[] data, int offset, int count) {
        // With offset 2, count 3 and a 4-byte array, 5 > 4, so nothing is sent.
        if (data.length < offset + count) {
            return;
        }

        for (List<MidiInputPort> ports : connectedInputPorts.values()) {
            for (MidiInputPort port : ports) {
                try {
                    port.send(data, offset, count);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null stops all notifications.
     */
    public void setListener(MidiConnectorListener listener) {
        this.listener = listener;
    }

    public interface MidiConnectorListener {
        void onSend(byte[] data, int offset, int count, long timestamp);
        void onDeviceAdded(MidiDeviceInfo device);
        void onDeviceRemoved(MidiDeviceInfo device);
        void onDeviceOpenFailed(MidiDeviceInfo device);
        void onInputPortConnected(MidiPortWrapper port);
        void onInputPortConnectionFailed(MidiPortWrapper port);
        void onOutputPortConnected(MidiPortWrapper port);
        void onOutputPortConnectionFailed(MidiPortWrapper port);
    }

    /**
     * Handles open requests one at a time on the opener looper. Each message takes requests from
     * the queue until it is empty or a device open is pending.
     */
    private class DeviceOpenerHandler extends Handler {
        private static final int MSG_PROCESS_REQUESTS = 1;
        /**
         * Concurrent because openPort runs on the caller's thread while the opener thread polls.
         */
        private final Queue<MidiPortWrapper> pendingRequests = new ConcurrentLinkedQueue<>();
        /**
         * True from a device open until its result; the queued requests wait meanwhile, so a
         * device is never opened twice.
         */
        private boolean deviceOpening;

        DeviceOpenerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROCESS_REQUESTS:
                    // The queue may already be empty when a message arrives, so a null result ends
                    // the loop.
                    MidiPortWrapper pendingRequest;
                    // doOpenPort sets deviceOpening when it starts an open, which ends this loop
                    // until the open result re-posts the message.
                    while (!deviceOpening && (pendingRequest = pendingRequests.poll()) != null) {
                        doOpenPort(pendingRequest);
                    }
                    break;
            }
        }

        /**
         * The request is queued before the message is sent, so the message always finds it or a
         * later one.
         */
        public void openPort(MidiPortWrapper wrapper) {
            pendingRequests.add(wrapper);
            sendEmptyMessage(MSG_PROCESS_REQUESTS);
        }

        /**
         * Runs only on the opener looper, so deviceOpening and the open result are never handled
         * at the same time.
         */
        private void doOpenPort(final MidiPortWrapper wrapper) {
            final MidiDeviceInfo deviceInfo = wrapper.getDeviceInfo();
            MidiDevice device = openedDevices.get(deviceInfo);
            // When the device is not open yet, it is opened asynchronously, and the result arrives
            // on this opener looper. Other queued requests wait until that result comes back.
            if (device == null) {
                // Remove all pending connect requests because they will be processed after the device is opened
                removeMessages(MSG_PROCESS_REQUESTS);
                // Set after removing messages, so only the open result's follow-up message resumes
                // the queue.
                deviceOpening = true;

                // Open device. A result that comes after onDestroy has quit this looper is dropped,
                // so no device or port is stored that nothing would close.
                mMidiManager.openDevice(deviceInfo, new MidiManager.OnDeviceOpenedListener() {
                    @Override
                    public void onDeviceOpened(MidiDevice device) {
                        // Cleared first so the message posted at the end can work through the
                        // queue again.
                        deviceOpening = false;
                        if (device != null) {
                            // Stored before the port is opened, so later queued requests for this
                            // device take the already-open branch.
                            openedDevices.put(deviceInfo, device);
                            switch (wrapper.getType()) {
                                case MidiDeviceInfo.PortInfo.TYPE_INPUT:
                                    connectInputPort(wrapper, deviceInfo, device);
                                    break;
                                case MidiDeviceInfo.PortInfo.TYPE_OUTPUT:
                                    connectOutputPort(wrapper, deviceInfo, device);
                                    break;
                            }
                        } else if (listener != null) {
                            listener.onDeviceOpenFailed(deviceInfo);
                        }

                        // Process all remaining requests
                        sendEmptyMessage(MSG_PROCESS_REQUESTS);
                    }
                }, DeviceOpenerHandler.this);
            } else {
                // Device is already opened, connect port
                switch (wrapper.getType()) {
                    case MidiDeviceInfo.PortInfo.TYPE_INPUT:
                        connectInputPort(wrapper, deviceInfo, device);
                        break;
                    case MidiDeviceInfo.PortInfo.TYPE_OUTPUT:
                        connectOutputPort(wrapper, deviceInfo, device);
                        break;
                }
            }
        }

        /**
         * A null from openInputPort counts as a failure; the per-device list is created on first
         * success and reused after that.
         */
        private void connectInputPort(MidiPortWrapper wrapper, MidiDeviceInfo deviceInfo, MidiDevice device) {
            final MidiInputPort inputPort = device.openInputPort(wrapper.getPortIndex());
            if (inputPort != null) {
                List<MidiInputPort> connectedInputsOfDevice = connectedInputPorts.get(deviceInfo);
                if (connectedInputsOfDevice == null) {
                    connectedInputsOfDevice = new CopyOnWriteArrayList<>();
                    connectedInputPorts.put(deviceInfo, connectedInputsOfDevice);
                }
                connectedInputsOfDevice.add(inputPort);
                if (listener != null) {
                    listener.onInputPortConnected(wrapper);
                }
            } else {
                if (listener != null) {
                    listener.onInputPortConnectionFailed(wrapper);
                }
            }
        }

        private void connectOutputPort(MidiPortWrapper wrapper, MidiDeviceInfo deviceInfo, MidiDevice device) {
            final MidiOutputPort outputPort = device.openOutputPort(wrapper.getPortIndex());
            if (outputPort != null) {
                // Connected to the framer before being recorded, so data can flow as soon as the
                // port is open.
                outputPort.connect(mFramer);
                List<MidiOutputPort> connectedOutputsOfDevice = connectedOutputPorts.get(deviceInfo);
                if (connectedOutputsOfDevice == null) {
                    connectedOutputsOfDevice = new CopyOnWriteArrayList<>();
                    connectedOutputPorts.put(deviceInfo, connectedOutputsOfDevice);
                }
                connectedOutputsOfDevice.add(outputPort);
                if (listener != null) {
                    listener.onOutputPortConnected(wrapper);
                }
            } else {
                if (listener != null) {
                    listener.onOutputPortConnectionFailed(wrapper);
                }
            }
        }
    }
}
