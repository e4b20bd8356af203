// Host stand-in for Android's MIDI service under Robolectric: an opened MIDI device of
// ShadowMidiManager, whose ports are ShadowMidiInputPort/ShadowMidiOutputPort.
package midihost;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiOutputPort;
import android.os.IBinder;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Each opened port's shadow is given this device's id, so bytes sent to an input port reach the
 * receivers on its output ports through ShadowMidiManager.loop; close does nothing here, unlike
 * Android's MidiDevice, which releases its service connection.
 */
@Implements(MidiDevice.class)
public class ShadowMidiDevice {
    private static final Class<?>[] PORT_PARAMETERS = {IMidiDeviceServer.class, IBinder.class, FileDescriptor.class, int.class};

    private MidiDeviceInfo info;

    @Implementation
    protected void __constructor__(MidiDeviceInfo deviceInfo, IMidiDeviceServer server, IMidiManager midiManager,
                                   IBinder clientToken, IBinder deviceToken) {
        info = deviceInfo;
    }

    @Implementation
    protected MidiInputPort openInputPort(int portNumber) {
        MidiInputPort port = Shadow.newInstance(MidiInputPort.class, PORT_PARAMETERS, new Object[]{null, null, null, portNumber});
        ((ShadowMidiInputPort) Shadow.extract(port)).deviceId = info.getId();
        return port;
    }

    @Implementation
    protected MidiOutputPort openOutputPort(int portNumber) {
        MidiOutputPort port = Shadow.newInstance(MidiOutputPort.class, PORT_PARAMETERS, new Object[]{null, null, null, portNumber});
        ((ShadowMidiOutputPort) Shadow.extract(port)).deviceId = info.getId();
        return port;
    }

    @Implementation
    protected void close() {
    }
}
