/*
 * Tests MidiConnectorService with the MIDI manager from ShadowMidiManager.install(), whose listed
 * device is named "Loopback". setUp creates the service, gets it through its LocalBinder and sets
 * a listener. That listener records each message the service forwards and each port it connects,
 * and tearDown destroys the service. Port connections finish on a DeviceOpener looper thread and
 * then on the main looper, so awaitConnected keeps idling the main looper until the expected
 * number of ports is in. The last test drives MidiFramer alone to check how it cuts a byte stream
 * into whole messages.
 */
package net.raltenix.midiconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiReceiver;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import midihost.ShadowMidiManager;
import net.raltenix.midi_looper.R;
import net.raltenix.midi_looper.utils.MidiConnectorUtils;
import net.raltenix.midiconnector.miditools.MidiFramer;
import net.raltenix.midiconnector.miditools.MidiPortWrapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MidiConnectorServiceTest {
    /**
     * Copy-on-write lists, because the listener can be called from another thread while the test
     * thread reads them.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<MidiPortWrapper> connected = new CopyOnWriteArrayList<>();
    private ServiceController<MidiConnectorService> controller;
    private MidiConnectorService service;

    @Before
    public void setUp() {
        ShadowMidiManager.install();
        controller = Robolectric.buildService(MidiConnectorService.class).create();
        // onBind is called directly on the created service, and the binder hands back the service
        // object.
        service = ((MidiConnectorService.LocalBinder) controller.get().onBind(new Intent())).getService();
        service.setListener(new MidiConnectorService.MidiConnectorListener() {
            public void onSend(byte[] data, int offset, int count, long timestamp) {
                // Each forwarded message is kept as the text of its bytes, so tests compare
                // against strings such as "[-112, 60, 100]".
                received.add(Arrays.toString(Arrays.copyOfRange(data, offset, offset + count)));
            }
            public void onDeviceAdded(MidiDeviceInfo device) {}
            public void onDeviceRemoved(MidiDeviceInfo device) {}
            public void onDeviceOpenFailed(MidiDeviceInfo device) {}
            public void onInputPortConnected(MidiPortWrapper port) { connected.add(port); }
            public void onInputPortConnectionFailed(MidiPortWrapper port) {}
            public void onOutputPortConnected(MidiPortWrapper port) { connected.add(port); }
            public void onOutputPortConnectionFailed(MidiPortWrapper port) {}
        });
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** The device opens and answers on the DeviceOpener thread; the main looper runs the rest. */
    private void awaitConnected(int ports) throws InterruptedException {
        // Up to 200 rounds of 10 ms, about two seconds; each round runs what is posted to the main
        // looper, and the loop ends early once enough ports are connected.
        for (int i = 0; i < 200 && connected.size() < ports; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails on too few and also on too many connected ports.
        assertEquals(ports, connected.size());
    }

    @Test
    public void loopbackEchoesNoteOnFramed() throws Exception {
        MidiPortWrapper input = service.getInputPorts().get(0);
        MidiPortWrapper output = service.getOutputPorts().get(0);
        assertEquals("Loopback", input.getDeviceInfo().getProperties().getString(MidiDeviceInfo.PROPERTY_NAME));
        // Input and output belong to the same device, so what is sent into the input comes back
        // out of the output to the listener.
        assertEquals(input.getDeviceInfo(), output.getDeviceInfo());

        service.connectOutputPort(output);
        service.connectInputPort(input);
        awaitConnected(2);
        // The note-on arrives in two pieces and leaves the framer whole
        service.sendToConnectedInputs(new byte[]{(byte) 0x90, 60}, 0, 2);
        // Only the velocity byte is sent here; the framer must join it to the status and note it
        // is holding.
        service.sendToConnectedInputs(new byte[]{100}, 0, 1);

        // 0x90 prints as -112 because Java bytes are signed.
        assertEquals(Arrays.asList("[-112, 60, 100]"), received);
    }

    @Test
    public void requestsQueuedBeforeTheDeviceOpensAreAllConnected() throws Exception {
        MidiManager manager = (MidiManager) RuntimeEnvironment.getApplication().getSystemService(Context.MIDI_SERVICE);
        // Opening a Bluetooth device first gets a looper thread named DeviceOpener running, which
        // is then found among the live loopers.
        manager.openBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), device -> {}, null);
        shadowOf(Looper.getMainLooper()).idle();
        Looper opener = ShadowLooper.getAllLoopers().stream()
                .filter(l -> l.getThread().getName().equals("DeviceOpener") && l.getThread().isAlive()).findFirst().get();

        // Three requests wait in the queue before the Loopback device is opened
        shadowOf(opener).pause();
        service.connectOutputPort(service.getOutputPorts().get(0));
        service.connectInputPort(service.getInputPorts().get(0));
        service.connectInputPort(service.getInputPorts().get(1));
        // Unpausing releases all three queued requests together, and each one must still end up
        // connected.
        shadowOf(opener).unPause();

        awaitConnected(3);
    }

    @Test
    public void unpluggedDeviceHasItsPortsClosed() throws Exception {
        MidiPortWrapper output = service.getOutputPorts().get(0);
        service.connectOutputPort(output);
        awaitConnected(1);

        // Reads the registered device callbacks from ShadowMidiManager's static field and tells
        // each one that the output's device was removed, as an unplug would.
        Map<MidiManager.DeviceCallback, Handler> callbacks = ReflectionHelpers.getStaticField(ShadowMidiManager.class, "callbacks");
        for (MidiManager.DeviceCallback callback : callbacks.keySet()) {
            callback.onDeviceRemoved(output.getDeviceInfo());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // What is still played into the device no longer reaches the app
        MidiManager manager = (MidiManager) RuntimeEnvironment.getApplication().getSystemService(Context.MIDI_SERVICE);
        // Then plays a note-on into the removed device's input port; the listener must not receive
        // it.
        manager.openDevice(output.getDeviceInfo(), device -> {
            try {
                device.openInputPort(0).send(new byte[]{(byte) 0x90, 60, 100}, 0, 3);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }, null);

        // The removed device's output port is gone from the service's list.
        assertEquals(0, service.getOutputPorts().size());
        assertEquals(Collections.emptyList(), received);
    }

    @Test
    public void autoConnectReconnectsStoredPorts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MidiPortWrapper input = service.getInputPorts().get(0);
        MidiPortWrapper output = service.getOutputPorts().get(0);
        // Stores the port ids in the form service.getId produces; commit() writes them before
        // autoConnectMidiPorts reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.prefs_midi_ports_input_ids), service.getId(input))
                .putString(context.getString(R.string.prefs_midi_ports_output_ids), service.getId(output))
                .commit();

        MidiConnectorUtils.INSTANCE.autoConnectMidiPorts(context, service);
        awaitConnected(2);

        assertTrue(service.isPortConnected(input));
        assertTrue(service.isPortConnected(output));
    }

    @Test
    public void bluetoothScanOpensTappedDeviceAmongThePorts() throws Exception {
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        ListView devices = scan.findViewById(R.id.devicesListView);
        // The scan list shows "BLE Keys" first.
        assertEquals("BLE Keys", devices.getItemAtPosition(0));

        shadowOf(devices).performItemClick(0);
        // Polls until a second input port appears, index 0 being the Loopback device's port.
        for (int i = 0; i < 200 && service.getInputPorts().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("BLE Keys", service.getInputPorts().get(1).getDeviceInfo().getProperties().getString(MidiDeviceInfo.PROPERTY_NAME));
        // The scan screen finishes itself once a device is picked.
        assertTrue(scan.isFinishing());
    }

    @Test
    public void framerResolvesRunningStatusAndInterleavedClock() throws Exception {
        final List<String> messages = new CopyOnWriteArrayList<>();
        // This framer gets its own receiver, outside the service.
        MidiFramer framer = new MidiFramer(new MidiReceiver() {
            @Override
            public void onSend(byte[] data, int offset, int count, long timestamp) {
                messages.add(Arrays.toString(Arrays.copyOfRange(data, offset, offset + count)));
            }
        });
        // note-on 60, clock inside the next note's bytes, then a note under running status
        framer.send(new byte[]{(byte) 0x90, 60, 100, 62, (byte) 0xF8, 0}, 0, 6);

        // The first note, then the clock by itself as soon as it arrives, then 62 and 0 joined to
        // the held 0x90 status as a second note-on.
        assertEquals(Arrays.asList("[-112, 60, 100]", "[-8]", "[-112, 62, 0]"), messages);
    }
}
