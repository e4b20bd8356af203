/*
 * Maps drum pads to the notes they trigger, using a fixed 16-by-16 grid of entries. Each entry
 * holds a list of note-value and velocity pairs. The constructor gives every cell an empty entry,
 * then assigns one default note, at the given velocity, to 21 cells in rows 0 to 3. padsWidth and
 * padsHeight hold the visible size apart from the grid and are not checked against it.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MidiProjectDrumPadsMap implements Serializable {

    /**
     * Inner classes that are not static hold a reference to the enclosing map, so serializing an
     * entry or note also serializes the whole map.
     */
    public class ProjectDrumPadsMapEntryNote implements Serializable {
        /**
         * Public and mutable; setNoteValue and setNoteVelocity write these fields directly.
         */
        public int noteValue;
        public int velocity;

        ProjectDrumPadsMapEntryNote(int noteValue, int velocity) {
            this.noteValue = noteValue;
            this.velocity = velocity;
        }

    }

    public class ProjectDrumPadsMapEntry implements Serializable {

        /**
         * Holds the list passed in, not a copy; addNote skips a null list, while getNote,
         * getNotesCount and the setters would throw NullPointerException on one.
         */
        private List<ProjectDrumPadsMapEntryNote> notes;

        ProjectDrumPadsMapEntry(List<ProjectDrumPadsMapEntryNote> notes) {
            this.notes = notes;
        }

        public void addNote(int noteValue, int velocity) {
            if (notes != null)
                notes.add(new ProjectDrumPadsMapEntryNote(noteValue, velocity));
        }

        public ProjectDrumPadsMapEntryNote getNote(int noteIndex) {

            if (noteIndex >= 0 && noteIndex < notes.size())
                return notes.get(noteIndex);

            return null;
        }

        public List<ProjectDrumPadsMapEntryNote> getNotes() {
            return notes;
        }

        public int getNotesCount() {
            return notes.size();
        }

        public void removeNote(int noteIndex) {
            // Refuses to remove the last note, so a pad that has notes keeps at least one.
            if (noteIndex >= 0 && noteIndex < notes.size() && notes.size() > 1) {
                notes.remove(noteIndex);
            }
        }

        public void setNoteValue(int noteIndex, int noteValue) {
            if (noteIndex >= 0 && noteIndex < notes.size())
                notes.get(noteIndex).noteValue = noteValue;
        }

        public void setNoteVelocity(int noteIndex, int velocity) {
            if (noteIndex >= 0 && noteIndex < notes.size())
                notes.get(noteIndex).velocity = velocity;
        }
    }

    /**
     * Visible pad layout, 4 wide and 2 high by default; the setters accept any value.
     */
    private int padsWidth = 4;
    private int padsHeight = 2;

    private List<List<ProjectDrumPadsMapEntry>> drumPadsMap = new ArrayList<List<ProjectDrumPadsMapEntry>>();

    public MidiProjectDrumPadsMap(int defaultVelocity) {

        // Always 16 rows of 16 entries, whatever the visible size.
        for (int i = 0; i < 16; ++i) {

            drumPadsMap.add(new ArrayList<ProjectDrumPadsMapEntry>());

            for (int j = 0; j < 16; ++j) {
                // Each cell gets its own list, so adding a note to one pad leaves the others
                // untouched.
                drumPadsMap.get(i).add(new ProjectDrumPadsMapEntry(new ArrayList<ProjectDrumPadsMapEntryNote>()));
            }

        }

        // default entries
        drumPadsMap.get(0).get(0).addNote(36, defaultVelocity);
        // Default notes occupy row 0 columns 0 to 5 and rows 1 to 3 columns 0 to 4.
        drumPadsMap.get(0).get(1).addNote(38, defaultVelocity);
        drumPadsMap.get(0).get(2).addNote(42, defaultVelocity);
        drumPadsMap.get(0).get(3).addNote(46, defaultVelocity);

        drumPadsMap.get(0).get(4).addNote(49, defaultVelocity);
        drumPadsMap.get(0).get(5).addNote(53, defaultVelocity);
        drumPadsMap.get(1).get(0).addNote(50, defaultVelocity);
        drumPadsMap.get(1).get(1).addNote(47, defaultVelocity);

        drumPadsMap.get(1).get(2).addNote(43, defaultVelocity);
        drumPadsMap.get(1).get(3).addNote(51, defaultVelocity);
        drumPadsMap.get(1).get(4).addNote(52, defaultVelocity);
        drumPadsMap.get(2).get(0).addNote(39, defaultVelocity);

        drumPadsMap.get(2).get(1).addNote(54, defaultVelocity);
        drumPadsMap.get(2).get(2).addNote(69, defaultVelocity);
        drumPadsMap.get(2).get(3).addNote(55, defaultVelocity);
        drumPadsMap.get(2).get(4).addNote(65, defaultVelocity);

        drumPadsMap.get(3).get(0).addNote(60, defaultVelocity);
        drumPadsMap.get(3).get(1).addNote(61, defaultVelocity);
        drumPadsMap.get(3).get(2).addNote(63, defaultVelocity);
        drumPadsMap.get(3).get(3).addNote(64, defaultVelocity);
        drumPadsMap.get(3).get(4).addNote(66, defaultVelocity);


    }

    public ProjectDrumPadsMapEntry getEntry(int row, int column) {
        // row and column must be 0 to 15; other values throw IndexOutOfBoundsException.
        return drumPadsMap.get(row).get(column);
    }

    public int getPadsHeight() {
        return padsHeight;
    }

    public int getPadsWidth() {
        return padsWidth;
    }

    public void setPadsHeight(int padsHeight) {
        // Not checked against the 16 rows of the grid.
        this.padsHeight = padsHeight;
    }

    public void setPadsWidth(int padsWidth) {
        this.padsWidth = padsWidth;
    }
}
