// Host stand-in for Android's MIDI service under Robolectric: an output port of a ShadowMidiDevice;
// its connected receivers get what is sent to the device's input (ShadowMidiManager.loop).
package midihost;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Connected receivers are kept both here and in ShadowMidiManager's list for deviceId, which
 * ShadowMidiDevice sets on opening; loop sends to that list, and close removes only this port's
 * receivers from it.
 */
@Implements(MidiOutputPort.class)
public class ShadowMidiOutputPort {
    int deviceId;
    private int portNumber;
    private final List<MidiReceiver> receivers = new ArrayList<>();

    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
        this.portNumber = portNumber;
    }

    @Implementation
    protected int getPortNumber() {
        return portNumber;
    }

    @Implementation
    protected void onConnect(MidiReceiver receiver) {
        receivers.add(receiver);
        ShadowMidiManager.outputReceivers(deviceId).add(receiver);
    }

    @Implementation
    protected void onDisconnect(MidiReceiver receiver) {
        receivers.remove(receiver);
        ShadowMidiManager.outputReceivers(deviceId).remove(receiver);
    }

    @Implementation
    protected void close() {
        for (MidiReceiver receiver : receivers) {
            ShadowMidiManager.outputReceivers(deviceId).remove(receiver);
        }
        receivers.clear();
    }
}
