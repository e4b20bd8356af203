// Stand-in for the com.leff.midi library (not served by any registry here): pitch bend (En, LSB then MSB).
package com.leff.midi.event;

public class PitchBend extends ChannelEvent {
    public PitchBend(long tick, long delta, int channel, int lsb, int msb) {
        super(tick, delta, 0xE0, channel, lsb, msb);
    }

    /** 14 bits, 0..16383, 8192 is the centre. */
    public int getBendAmount() {
        return (mValue2 << 7) | mValue1;
    }
}
