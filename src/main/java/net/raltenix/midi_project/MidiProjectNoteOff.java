package net.raltenix.midi_project;

import java.io.Serializable;

/**
 * One note-off event stored in a tick, with the record layer of the note it ends.
 */
public class MidiProjectNoteOff implements Serializable {
    private int channel;
    private int recordLayer;
    private int value;

    MidiProjectNoteOff(int channel, int value, int recordLayer) {
        this.channel = channel;
        this.value = value;
        this.recordLayer = recordLayer;
    }

    public int getChannel() {
        return this.channel;
    }

    public int getRecordLayer() {
        return this.recordLayer;
    }

    public int getValue() {
        return this.value;
    }

    public void setRecordLayer(int recordLayer) {
        this.recordLayer = recordLayer;
    }
}
