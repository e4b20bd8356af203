// Stand-in for the com.leff.midi library (not served by any registry here): program change (Cn, one data byte).
package com.leff.midi.event;

public class ProgramChange extends ChannelEvent {
    public ProgramChange(long tick, int channel, int program) {
        this(tick, 0, channel, program);
    }

    public ProgramChange(long tick, long delta, int channel, int program) {
        super(tick, delta, 0xC0, channel, program, 0);
    }

    public int getProgramNumber() {
        return mValue1;
    }

    @Override
    public byte[] toBytes() {
        return new byte[]{(byte) (mType | mChannel), (byte) mValue1};
    }
}
