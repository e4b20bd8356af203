/*
 * Holds one note's input mapping: the incoming note it covers (note channel and value) and where
 * it routes, as behavior, CC type, channel, sequence index and track index. The routing fields
 * start at -1, except behavior, which starts at BEHAVIOR_DEFAULT. No setter checks its range.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectMidiInputsMappingNote implements Serializable {
    private int behavior = MidiProjectMidiInputsMapping.BEHAVIOR_DEFAULT;
    private int ccType = -1;
    private int channel = -1;
    private int noteChannel = 0;
    private int noteValue = 0;
    private int sequenceIndex = -1;
    private int trackIndex = -1;

    /**
     * Only the source note is set here, and MidiProjectMidiInputsMapping builds one per value 0 to
     * 127 on channel 0.
     */
    MidiProjectMidiInputsMappingNote(int noteChannel, int noteValue) {
        this.noteChannel = noteChannel;
        this.noteValue = noteValue;
    }

    public int getBehavior() {
        return this.behavior;
    }

    public int getCcType() {
        return this.ccType;
    }

    public int getChannel() {
        return this.channel;
    }

    public int getNoteChannel() {
        return this.noteChannel;
    }

    public int getNoteValue() {
        return this.noteValue;
    }

    public int getSequenceIndex() {
        return this.sequenceIndex;
    }

    public int getTrackIndex() {
        return this.trackIndex;
    }

    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }

    public void setCcType(int ccType) {
        this.ccType = ccType;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    /**
     * Changing noteChannel or noteValue does not move the entry within the mapping's array, which
     * stays indexed by the value it was built with.
     */
    public void setNoteChannel(int noteChannel) {
        this.noteChannel = noteChannel;
    }

    public void setNoteValue(int noteValue) {
        this.noteValue = noteValue;
    }

    public void setSequenceIndex(int sequenceIndex) {
        this.sequenceIndex = sequenceIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }
}
