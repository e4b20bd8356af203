package net.raltenix.midiconnector.miditools;

import android.media.midi.MidiDeviceInfo;

import java.util.Objects;

/**
 * One port of a MIDI device: the device, the port type (MidiDeviceInfo.PortInfo.TYPE_INPUT or
 * TYPE_OUTPUT) and the port index. Two wrappers of the same port are equal, so a port can be
 * found or removed with a freshly built wrapper.
 */
public class MidiPortWrapper {
    private final MidiDeviceInfo mInfo;
    private final int mType;
    private final int mPortIndex;

    public MidiPortWrapper(MidiDeviceInfo info, int portType, int portIndex) {
        mInfo = info;
        mType = portType;
        mPortIndex = portIndex;
    }

    public MidiDeviceInfo getDeviceInfo() {
        return mInfo;
    }

    public int getType() {
        return mType;
    }

    public int getPortIndex() {
        return mPortIndex;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MidiPortWrapper)) {
            return false;
        }
        MidiPortWrapper port = (MidiPortWrapper) other;
        return mType == port.mType && mPortIndex == port.mPortIndex && Objects.equals(mInfo, port.mInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mInfo, mType, mPortIndex);
    }
}
