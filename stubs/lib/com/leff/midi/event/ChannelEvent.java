// Stand-in for the com.leff.midi library (not served by any registry here): an event on one MIDI channel.
package com.leff.midi.event;

public abstract class ChannelEvent extends MidiEvent {
    /** High nibble of the status byte, e.g. 0x90 for a note on. */
    protected final int mType;
    protected final int mChannel;
    protected final int mValue1;
    protected final int mValue2;

    protected ChannelEvent(long tick, long delta, int type, int channel, int value1, int value2) {
        super(tick, delta);
        mType = type;
        mChannel = channel;
        mValue1 = value1;
        mValue2 = value2;
    }

    public int getChannel() {
        return mChannel;
    }

    @Override
    public byte[] toBytes() {
        return new byte[]{(byte) (mType | mChannel), (byte) mValue1, (byte) mValue2};
    }
}
