// Stand-in for the com.leff.midi library (not served by any registry here): note on (9n); velocity 0 stays a NoteOn.
package com.leff.midi.event;

public class NoteOn extends ChannelEvent {
    public NoteOn(long tick, long delta, int channel, int note, int velocity) {
        super(tick, delta, 0x90, channel, note, velocity);
    }

    public int getNoteValue() {
        return mValue1;
    }

    public int getVelocity() {
        return mValue2;
    }
}
