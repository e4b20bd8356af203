// Stand-in for the com.leff.midi library (not served by any registry here): base of the meta events (FF).
package com.leff.midi.event.meta;

import com.leff.midi.event.MidiEvent;
import com.leff.midi.util.VariableLengthInt;

import java.io.ByteArrayOutputStream;

public abstract class MetaEvent extends MidiEvent {
    private final int mType;

    protected MetaEvent(long tick, long delta, int type) {
        super(tick, delta);
        mType = type;
    }

    protected abstract byte[] getData();

    /** FF, the meta type, the data length, then the data. */
    @Override
    public byte[] toBytes() {
        byte[] data = getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(mType);
        out.writeBytes(VariableLengthInt.encode(data.length));
        out.writeBytes(data);
        return out.toByteArray();
    }
}
