// Host stand-in for Android's MIDI service under Robolectric: an input port of a ShadowMidiDevice;
// what is sent to it goes to the device's output ports (ShadowMidiManager.loop).
package midihost;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiInputPort;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MidiInputPort.class)
public class ShadowMidiInputPort {
    int deviceId;
    private int portNumber;

    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
        this.portNumber = portNumber;
    }

    @Implementation
    protected int getPortNumber() {
        return portNumber;
    }

    @Implementation
    protected void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
        ShadowMidiManager.loop(deviceId, msg, offset, count, timestamp);
    }

    @Implementation
    protected void close() {
    }
}
