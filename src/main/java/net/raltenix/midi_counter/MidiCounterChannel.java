/*
 * Holds one channel's state: a count of held notes and a first-in, first-out queue of note-on
 * records for each note value from 0 to NUMBER_OF_NOTES - 1. noteOn raises the count and appends a
 * record. noteOff lowers the count, never below zero, and removes the oldest record, so a note
 * pressed twice needs two note-offs to clear.
 */
package net.raltenix.midi_counter;

import java.io.Serializable;
import java.util.ArrayList;

public class MidiCounterChannel implements Serializable {

    private int[] noteCounters = new int[MidiCounter.NUMBER_OF_NOTES];

    /**
     * One queue per note value, all created in the constructor so get(noteValue) always finds a
     * list.
     */
    private ArrayList<ArrayList<MidiCounterNoteOn>> notesValuesNotesOn = new ArrayList<ArrayList<MidiCounterNoteOn>>();

    MidiCounterChannel() {
        for (int i = 0; i < MidiCounter.NUMBER_OF_NOTES; i++) {
            notesValuesNotesOn.add(new ArrayList<MidiCounterNoteOn>());
        }
    }

    public int getNoteCounter(int noteValue) {

        if (noteValue < 0 || noteValue >= noteCounters.length)
            return 0;

        return noteCounters[noteValue];
    }

    /**
     * The index argument is not consulted; the record at position 0, the oldest still queued, is
     * returned.
     */
    public MidiCounterNoteOn getNoteOn(int noteValue, int index) {

        if (noteValue < 0 || noteValue >= notesValuesNotesOn.size())
            return null;

        // fetch the pending note-ons recorded for this note value
        ArrayList<MidiCounterNoteOn> notesOn = notesValuesNotesOn.get(noteValue);
        if (notesOn.size() > 0) {
            return notesOn.get(0);
        }

        return null;
    }

    public int getNoteValueNoteOnCount(int noteValue) {

        // Precondition: noteValue in 0 to NUMBER_OF_NOTES - 1, else get throws
        // IndexOutOfBoundsException.
        return notesValuesNotesOn.get(noteValue).size();

    }

    public void noteOff(int noteValue) {

        noteCounters[noteValue]--;

        // Floor at zero, so a note-off with no matching note-on leaves the count at 0 instead of
        // -1.
        if (noteCounters[noteValue] < 0)
            noteCounters[noteValue] = 0;

        if (notesValuesNotesOn.get(noteValue).size() > 0) {
            notesValuesNotesOn.get(noteValue).remove(0);
        }

    }

    public void noteOn(int noteValue, int velocity, int tick) {

        noteCounters[noteValue]++;
        notesValuesNotesOn.get(noteValue).add(new MidiCounterNoteOn(noteValue, velocity, tick));

    }

}
