/*
 * Wraps a pattern as a fill, with an enable flag and the tick where the fill begins; the pattern
 * is held, not copied.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectFillPattern implements Serializable {

    private MidiProjectPattern pattern;
    private boolean enable = false;
    private int startTick = 0;

    public MidiProjectFillPattern(MidiProjectPattern pattern) {
        this.pattern = pattern;
    }

    // start the fill at the beginning of the pattern's last bar
    private void autoSetStartInTicks() {

        // Example: 384 ticks over 4 bars gives 384 - 96 = 288. The division truncates, and zero
        // bars throws ArithmeticException.
        setStartTick(pattern.getTicks().size() - (pattern.getTicks().size() / pattern.getNumberOfBars()));

    }

    public MidiProjectPattern getPattern() {
        return pattern;
    }

    public int getStartTick() {
        return startTick;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setStartTick(int startTick) {

        // Stored as given, without checking it against the pattern's length.
        this.startTick = startTick;

    }
}
