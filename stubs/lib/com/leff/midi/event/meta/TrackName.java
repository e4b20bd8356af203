// Stand-in for the com.leff.midi library (not served by any registry here): meta event Sequence/Track Name (FF 03).
package com.leff.midi.event.meta;

import java.nio.charset.StandardCharsets;

public class TrackName extends MetaEvent {
    private final String mText;

    public TrackName(long tick, long delta, String text) {
        super(tick, delta, 0x03);
        mText = text;
    }

    @Override
    protected byte[] getData() {
        return mText.getBytes(StandardCharsets.UTF_8);
    }
}
