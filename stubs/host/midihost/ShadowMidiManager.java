// Host stand-in for Android's MIDI service under Robolectric (this machine has no MIDI devices):
// MidiManager with one device "Loopback" (one input and one output port; what is sent to its input
// comes back on its output) and any Bluetooth device opened with openBluetoothDevice.
// Call install() before anything asks for Context.MIDI_SERVICE.
package midihost;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(MidiManager.class)
public class ShadowMidiManager {
    private static final UUID BLE_MIDI_SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");

    private static final List<MidiDeviceInfo> devices = new CopyOnWriteArrayList<>();
    // Receivers connected to each device's output ports, by device id
    private static final Map<Integer, List<MidiReceiver>> outputs = new ConcurrentHashMap<>();
    private static final Map<MidiManager.DeviceCallback, Handler> callbacks = new LinkedHashMap<>();
    private static int nextId = 1;

    /**
     * Turns FEATURE_MIDI on, makes Context.MIDI_SERVICE give a MidiManager with only the loopback
     * device, and lets the Bluetooth LE scanner report one MIDI device ("BLE Keys").
     * Device callbacks stay registered: the app keeps one per process.
     */
    public static void install() {
        devices.clear();
        outputs.clear();
        devices.add(newDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, "Loopback"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
                ReflectionHelpers.createNullProxy(IMidiManager.class));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice keys = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(keys).setName("BLE Keys");
        // Advertising data: the complete list of 128-bit service UUIDs (type 0x07), little-endian
        ByteBuffer advert = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        advert.put((byte) 17).put((byte) 0x07);
        advert.putLong(BLE_MIDI_SERVICE.getLeastSignificantBits()).putLong(BLE_MIDI_SERVICE.getMostSignificantBits());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(keys, ScanRecord.parseFromBytes(advert.array()), -50, 0));
    }

    private static synchronized MidiDeviceInfo newDeviceInfo(int type, String name) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        return new MidiDeviceInfo(type, nextId++, 1, 1, new String[]{"input"}, new String[]{"output"},
                properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    /** Runs on the handler, or at once when it is null (as the framework does on a binder thread). */
    private static void post(Handler handler, Runnable runnable) {
        if (handler == null) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    static List<MidiReceiver> outputReceivers(int deviceId) {
        return outputs.computeIfAbsent(deviceId, id -> new CopyOnWriteArrayList<>());
    }

    /** The loopback: data sent to a device's input goes out to every receiver on its outputs. */
    static void loop(int deviceId, byte[] msg, int offset, int count, long timestamp) throws IOException {
        for (MidiReceiver receiver : outputReceivers(deviceId)) {
            receiver.send(msg, offset, count, timestamp);
        }
    }

    @Implementation
    protected MidiDeviceInfo[] getDevices() {
        return devices.toArray(new MidiDeviceInfo[0]);
    }

    @Implementation
    protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        synchronized (callbacks) {
            callbacks.put(callback, handler);
        }
    }

    @Implementation
    protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    @Implementation
    protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
        MidiDevice device = devices.contains(info) ? Shadow.newInstance(MidiDevice.class,
                new Class<?>[]{MidiDeviceInfo.class, IMidiDeviceServer.class, IMidiManager.class, IBinder.class, IBinder.class},
                new Object[]{info, null, null, null, null}) : null;
        post(handler, () -> listener.onDeviceOpened(device));
    }

    /** Adds the Bluetooth device as a MIDI device named after it, tells the callbacks, then opens it. */
    @Implementation
    protected void openBluetoothDevice(BluetoothDevice bluetoothDevice, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
        MidiDeviceInfo info = newDeviceInfo(MidiDeviceInfo.TYPE_BLUETOOTH, bluetoothDevice.getName());
        devices.add(info);
        synchronized (callbacks) {
            for (Map.Entry<MidiManager.DeviceCallback, Handler> entry : callbacks.entrySet()) {
                post(entry.getValue(), () -> entry.getKey().onDeviceAdded(info));
            }
        }
        openDevice(info, listener, handler);
    }
}
