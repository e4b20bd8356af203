// Stand-in for the com.leff.midi library (not served by any registry here): a system common or real-time
// message (F1..FE but F7), e.g. F8 timing clock, FA start, FB continue, FC stop; getId is its status byte.
package com.leff.midi.event;

public class ExpandedEvent extends MidiEvent {
    private final int mId;

    public ExpandedEvent(long tick, long delta, int id) {
        super(tick, delta);
        mId = id;
    }

    public int getId() {
        return mId;
    }

    @Override
    public byte[] toBytes() {
        return new byte[]{(byte) mId};
    }
}
