// Stand-in for the com.leff.midi library (not served by any registry here): note off (8n).
package com.leff.midi.event;

public class NoteOff extends ChannelEvent {
    public NoteOff(long tick, long delta, int channel, int note, int velocity) {
        super(tick, delta, 0x80, channel, note, velocity);
    }

    public int getNoteValue() {
        return mValue1;
    }

    public int getVelocity() {
        return mValue2;
    }
}
