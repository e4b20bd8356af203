/*
 * Holds the MIDI events at one tick: note-ons, note-offs and controller changes, each stored with
 * its channel and record layer. The channel and the note or controller number taken by the query
 * and removal methods use a negative value to match any value, so -1, -1 matches every event. The
 * clear methods put new lists in place of the old ones, so lists already obtained from the getters
 * keep their old events.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class MidiProjectTick implements Serializable {
    private ArrayList<MidiProjectCc> ccs = new ArrayList<>();
    ArrayList<MidiProjectNoteOff> notesOff;
    ArrayList<MidiProjectNoteOn> notesOn;

    MidiProjectTick() {
        this.notesOn = new ArrayList<>();
        this.notesOff = new ArrayList<>();
    }

    /**
     * A negative channel or note value matches any value.
     */
    private boolean hasNoteOffEvent(int channelNumber, int noteValue) {
        for (MidiProjectNoteOff mpNoteOff : this.notesOff) {
            if ((channelNumber < 0 || mpNoteOff.getChannel() == channelNumber) && (noteValue < 0 || mpNoteOff.getValue() == noteValue)) {
                return true;
            }
        }

        return false;
    }

    public void addCc(int channelNumber, int controllerNumber, int controllerValue, int recordLayer) {
        this.ccs.add(new MidiProjectCc(channelNumber, controllerNumber, controllerValue, recordLayer));
    }

    public void addNoteOff(int channelNumber, int noteValue, int recordLayer) {
        this.notesOff.add(new MidiProjectNoteOff(channelNumber, noteValue, recordLayer));
    }

    public void addNoteOn(int channelNumber, int noteValue, int velocity, int recordLayer) {
        this.notesOn.add(new MidiProjectNoteOn(channelNumber, noteValue, velocity, recordLayer));
    }

    public void clear() {
        clearNotes();
        clearCcs();
    }

    public void clearCcs() {
        this.ccs = new ArrayList<>();
    }

    /**
     * Walks backwards so that removing by index does not shift the elements still to be visited.
     */
    public void clearCcs(int channelNumber, int controllerNumber) {
        for (int i = this.ccs.size() - 1; i >= 0; i--) {
            MidiProjectCc mpCc = this.ccs.get(i);
            if ((channelNumber < 0 || mpCc.getChannel() == channelNumber) && (controllerNumber < 0 || mpCc.getType() == controllerNumber)) {
                this.ccs.remove(i);
            }
        }
    }

    /**
     * Each pass removes the first matching note-on by its counted index and then breaks. Going on
     * with the same iterator after the list changed would throw ConcurrentModificationException.
     * The outer loop repeats until no match remains.
     */
    public void clearNote(int channelNumber, int noteValue) {
        while (hasNoteOnEvent(channelNumber, noteValue)) {
            Iterator<MidiProjectNoteOn> it = this.notesOn.iterator();
            int i = 0;

            while (it.hasNext()) {
                MidiProjectNoteOn mpNoteOn = it.next();
                if ((channelNumber < 0 || mpNoteOn.getChannel() == channelNumber) && (noteValue < 0 || mpNoteOn.getValue() == noteValue)) {
                    this.notesOn.remove(i);
                    break;
                }
                i++;
            }
        }

        // Removes matching note-offs the same way, one per pass.
        while (hasNoteOffEvent(channelNumber, noteValue)) {
            Iterator<MidiProjectNoteOff> it = this.notesOff.iterator();
            int i = 0;

            while (it.hasNext()) {
                MidiProjectNoteOff mpNoteOff = it.next();
                if ((channelNumber < 0 || mpNoteOff.getChannel() == channelNumber) && (noteValue < 0 || mpNoteOff.getValue() == noteValue)) {
                    this.notesOff.remove(i);
                    break;
                }
                i++;
            }
        }
    }

    /**
     * Earlier references to the note lists keep the old events.
     */
    public void clearNotes() {
        this.notesOn = new ArrayList<>();
        this.notesOff = new ArrayList<>();
    }

    /**
     * Throws IndexOutOfBoundsException for a bad position, unlike getNoteOn and getNoteOff, which
     * return null.
     */
    public void deleteCc(int position) {
        this.ccs.remove(position);
    }

    public MidiProjectCc getCc(int position) {
        return this.ccs.get(position);
    }

    public int getCcCount() {
        return this.ccs.size();
    }

    public ArrayList<MidiProjectCc> getCcs() {
        return this.ccs;
    }

    /**
     * When both filters are negative, every event matches, so the count is the list size.
     */
    public int getCcsCount(int channelNumber, int controllerNumber) {
        if (channelNumber < 0 && controllerNumber < 0) {
            return this.ccs.size();
        }

        int count = 0;

        for (MidiProjectCc mpCc : this.ccs) {
            if ((channelNumber < 0 || mpCc.getChannel() == channelNumber) && (controllerNumber < 0 || mpCc.getType() == controllerNumber)) {
                count++;
            }
        }

        return count;
    }

    public MidiProjectNoteOff getNoteOff(int position) {
        if (position < 0 || position >= this.notesOff.size()) {
            return null;
        }

        return this.notesOff.get(position);
    }

    public MidiProjectNoteOn getNoteOn(int position) {
        if (position < 0 || position >= this.notesOn.size()) {
            return null;
        }

        return this.notesOn.get(position);
    }

    /**
     * Returns the first note-on with this value on any channel, or null.
     */
    public MidiProjectNoteOn getNoteOnEventByNoteValue(int noteValue) {
        for (MidiProjectNoteOn mpNoteOn : this.notesOn) {
            if (mpNoteOn.getValue() == noteValue) {
                return mpNoteOn;
            }
        }

        return null;
    }

    public ArrayList<MidiProjectNoteOff> getNotesOff() {
        return this.notesOff;
    }

    public int getNotesOffCount() {
        return this.notesOff.size();
    }

    public ArrayList<MidiProjectNoteOn> getNotesOn() {
        return this.notesOn;
    }

    /**
     * -1 means all channels.
     */
    public int getNotesOnCount() {
        return getNotesOnCount(-1);
    }

    /**
     * Example: note-ons on channels 0, 0 and 1 give 2 for channel 0 and 3 for any negative
     * channel.
     */
    public int getNotesOnCount(int channelNumber) {
        if (channelNumber >= 0) {
            int count = 0;

            for (MidiProjectNoteOn mpNoteOn : this.notesOn) {
                if (mpNoteOn.getChannel() == channelNumber) {
                    count++;
                }
            }

            return count;
        }

        return this.notesOn.size();
    }

    public boolean hasNoteOnEvent(int channelNumber, int noteValue) {
        for (MidiProjectNoteOn midiProjectNoteOn : this.notesOn) {
            if ((channelNumber < 0 || midiProjectNoteOn.getChannel() == channelNumber) && (noteValue < 0 || midiProjectNoteOn.getValue() == noteValue)) {
                return true;
            }
        }

        return false;
    }
}
