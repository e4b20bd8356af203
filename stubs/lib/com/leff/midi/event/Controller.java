// Stand-in for the com.leff.midi library (not served by any registry here): control change (Bn).
package com.leff.midi.event;

public class Controller extends ChannelEvent {
    public Controller(long tick, long delta, int channel, int controllerType, int value) {
        super(tick, delta, 0xB0, channel, controllerType, value);
    }

    public int getControllerType() {
        return mValue1;
    }

    public int getValue() {
        return mValue2;
    }
}
