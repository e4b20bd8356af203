/*
 * Holds the channel, note value, velocity and record layer of a note-on; velocity and record layer
 * can still change after creation, the other fields cannot.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

/**
 * One note-on event stored in a tick, with the record layer it was added on.
 */
public class MidiProjectNoteOn implements Serializable {
    private int channel;
    private int recordLayer;
    private int value;
    private int velocity;

    /**
     * Package-private, so only net.raltenix.midi_project creates note-ons; the arguments run
     * channel, value, velocity, recordLayer.
     */
    MidiProjectNoteOn(int channel, int value, int velocity, int recordLayer) {
        this.channel = channel;
        this.value = value;
        this.velocity = velocity;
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

    public int getVelocity() {
        return this.velocity;
    }

    public void setRecordLayer(int recordLayer) {
        this.recordLayer = recordLayer;
    }

    public void setVelocity(int velocity) {
        this.velocity = velocity;
    }
}
