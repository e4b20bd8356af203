/*
 * Fixed record of one note-on event (note value, velocity, tick), created only inside its package
 * by MidiCounterChannel.noteOn.
 */
package net.raltenix.midi_counter;

import java.io.Serializable;

public class MidiCounterNoteOn implements Serializable {

    private int noteValue;
    private int velocity;
    private int tick;

    MidiCounterNoteOn(int noteValue, int velocity, int tick) {
        this.noteValue = noteValue;
        this.velocity = velocity;
        this.tick = tick;
    }

    public int getNoteValue() {
        return noteValue;
    }

    public int getTick() {
        return tick;
    }

    public int getVelocity() {
        return velocity;
    }
}
