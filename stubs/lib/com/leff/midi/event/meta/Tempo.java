// Stand-in for the com.leff.midi library (not served by any registry here): meta event Set Tempo (FF 51).
package com.leff.midi.event.meta;

public class Tempo extends MetaEvent {
    private float mBpm = 120;

    public Tempo() {
        super(0, 0, 0x51);
    }

    public float getBpm() {
        return mBpm;
    }

    public void setBpm(float bpm) {
        mBpm = bpm;
    }

    /** Microseconds per quarter note, 3 bytes. */
    @Override
    protected byte[] getData() {
        int mpqn = Math.round(60000000f / mBpm);
        return new byte[]{(byte) (mpqn >> 16), (byte) (mpqn >> 8), (byte) mpqn};
    }
}
