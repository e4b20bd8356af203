/*
 * The chord track for one sequence: a list with one slot per tick, each empty (null) or holding a
 * chord. setLengthInTick pads the list with empty slots up to the length. addChord fills only an
 * empty slot, removeChord empties one, and getChordPosition counts the filled slots in order.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MidiProjectChordsPattern implements Serializable {

    private List<MidiProjectChord> chords;
    /**
     * Default of 96 ticks, replaced by the constructor.
     */
    private int lengthInTick = 24 * 4;

    private int sequenceId;

    public MidiProjectChordsPattern(int sequenceId, int lengthInTick, boolean inTicks) {

        this.sequenceId = sequenceId;

        chords = new ArrayList<>();

        // Creates lengthInTick empty slots; a length of zero or less leaves the list empty.
        setLengthInTick(lengthInTick);

    }

    public boolean addChord(int start, int root, List<Integer> intervals) {

        MidiProjectChord chord = null;

        // start must be an existing slot; otherwise chord stays null and the set below throws
        // IndexOutOfBoundsException.
        if (start >= 0 && start < chords.size())
            chord = chords.get(start);

        if (chord == null) {
            chords.set(start, new MidiProjectChord(root, intervals));
            return true;
        }

        // The slot already holds a chord, so it is left as it is.
        return false;
    }

    public MidiProjectChord getChord(int position) {

        if (position >= 0 && position < chords.size())
            return chords.get(position);

        return null;
    }

    public int getChordPosition(int position, int selectedChords) {   // construct an index of all current not null chord slots and return the "sub-index" of the "position"; return -1 if chord slot == null

        // Example: slots [A, null, B, C] with position 3 count A, B and C, giving 2; position 1 is
        // empty, giving -1.
        int chordRef = -1;
        int myReturnValue = -1;
        boolean isCurrent = false;

        for (int i = 0; i < chords.size(); ++i) {
            MidiProjectChord chord = chords.get(i);

            if (chord != null && i <= position) ++chordRef;
            if (chord != null && i == position) isCurrent = true;

        }

        if (isCurrent) myReturnValue = chordRef;

        return myReturnValue;
    }

    public List<MidiProjectChord> getChords() {
        return chords;
    }

    public int getChordsCount() {
        return chords.size();
    }

    public int getLengthInTick() {
        return lengthInTick;
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public void removeChord(int position) {

        // Empties the slot but keeps it, so later positions do not shift.
        if (position >= 0 && position < chords.size())
            chords.set(position, null);

    }

    void setLengthInTick(int lengthInTick) {

        this.lengthInTick = lengthInTick;

        // Only grows: a shorter length keeps the extra slots, so getChordsCount can exceed
        // lengthInTick.
        while (chords.size() < this.lengthInTick) {
            chords.add(null);
        }

    }

    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }
}
