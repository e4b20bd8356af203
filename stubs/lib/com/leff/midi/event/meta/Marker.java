// Stand-in for the com.leff.midi library (not served by any registry here): meta event Marker (FF 06).
package com.leff.midi.event.meta;

import java.nio.charset.StandardCharsets;

public class Marker extends MetaEvent {
    private final String mText;

    public Marker(long tick, long delta, String text) {
        super(tick, delta, 0x06);
        mText = text;
    }

    @Override
    protected byte[] getData() {
        return mText.getBytes(StandardCharsets.UTF_8);
    }
}
