// Stand-in for the com.leff.midi library (not served by any registry here): meta event Time Signature (FF 58).
package com.leff.midi.event.meta;

public class TimeSignature extends MetaEvent {
    private final int mNumerator;
    private final int mDenominator;
    private final int mMeter;
    private final int mDivision;

    /** meter: MIDI clocks per metronome click; division: 32nd notes per quarter note. */
    public TimeSignature(long tick, long delta, int num, int den, int meter, int div) {
        super(tick, delta, 0x58);
        mNumerator = num;
        mDenominator = den;
        mMeter = meter;
        mDivision = div;
    }

    /** The denominator is written as its power of two (4 -> 2). */
    @Override
    protected byte[] getData() {
        return new byte[]{(byte) mNumerator, (byte) Integer.numberOfTrailingZeros(mDenominator), (byte) mMeter, (byte) mDivision};
    }
}
