// Stand-in for the com.leff.midi library (not served by any registry here): base of the MIDI events.
package com.leff.midi.event;

import java.io.IOException;
import java.io.InputStream;

public abstract class MidiEvent {
    protected final long mTick;
    protected long mDelta;

    protected MidiEvent(long tick, long delta) {
        mTick = tick;
        mDelta = delta;
    }

    public long getTick() {
        return mTick;
    }

    public long getDelta() {
        return mDelta;
    }

    public void setDelta(long delta) {
        mDelta = delta;
    }

    /** The event as written in a track after its delta time: status byte and data. */
    public abstract byte[] toBytes();

    /**
     * Reads one event (status byte and data; the delta time is already read) from in. Returns null
     * for what it cannot read: no status byte (end of stream or a data byte), a status this stand-in
     * has no event for (A0, D0, F7, FF), or missing data bytes. Keeps no state between calls.
     */
    public static MidiEvent parseEvent(long tick, long delta, InputStream in) throws IOException {
        int status = in.read();
        if (status < 0x80) {
            return null;
        }
        if (status >= 0xF0) {
            if (status == 0xF0) {
                return new SystemExclusiveEvent(tick, delta, in.readAllBytes());
            }
            if (status == 0xF7 || status == 0xFF) {
                return null;
            }
            return new ExpandedEvent(tick, delta, status);
        }

        int type = status & 0xF0;
        int channel = status & 0x0F;
        int value1 = in.read();
        if (value1 < 0) {
            return null;
        }
        if (type == 0xC0) {
            return new ProgramChange(tick, delta, channel, value1);
        }
        int value2 = in.read();
        if (value2 < 0) {
            return null;
        }
        switch (type) {
            case 0x80:
                return new NoteOff(tick, delta, channel, value1, value2);
            case 0x90:
                return new NoteOn(tick, delta, channel, value1, value2);
            case 0xB0:
                return new Controller(tick, delta, channel, value1, value2);
            case 0xE0:
                return new PitchBend(tick, delta, channel, value1, value2);
            default:
                return null;
        }
    }
}
