// Stand-in for the com.leff.midi library (not served by any registry here): system exclusive (F0).
package com.leff.midi.event;

import com.leff.midi.util.VariableLengthInt;

import java.io.ByteArrayOutputStream;

public class SystemExclusiveEvent extends MidiEvent {
    /** The bytes after F0, as a port delivers them (up to and with the closing F7). */
    private final byte[] mData;

    public SystemExclusiveEvent(long tick, long delta, byte[] data) {
        super(tick, delta);
        mData = data;
    }

    /** In a file: F0, the length, then the data. */
    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xF0);
        out.writeBytes(VariableLengthInt.encode(mData.length));
        out.writeBytes(mData);
        return out.toByteArray();
    }
}
