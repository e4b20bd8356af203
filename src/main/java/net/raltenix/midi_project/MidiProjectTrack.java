/*
 * Holds one track's id, label, output channel, MIDI input channel, default velocity, and mute and
 * record flags. The setters for the output channel, velocity and id ignore values outside their
 * range and keep the old value. getAutoFillFromChordsType returns the NONE code whatever the track
 * holds.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectTrack implements Serializable {
    /**
     * Codes for how a track could be filled from chords.
     */
    public static final int AUTO_FILL_FROM_CHORDS_TYPE_BASS = 2;
    public static final int AUTO_FILL_FROM_CHORDS_TYPE_CHORDS = 1;
    public static final int AUTO_FILL_FROM_CHORDS_TYPE_NONE = 0;
    private int channelNumber;
    private int defaultVelocity;
    private int id;
    private String label;
    private int midiInputChannelNumber;
    private boolean mute;
    private boolean record;

    /**
     * The channel is stored here without the non-negative check that setChannelNumber applies.
     */
    MidiProjectTrack(int id, String label, int channelNumber) {
        // Defaults: record off, mute off, input channel -1 and velocity 100.
        this.record = false;
        this.mute = false;
        this.midiInputChannelNumber = -1;
        this.defaultVelocity = 100;
        this.id = id;
        this.label = label;
        this.channelNumber = channelNumber;
    }

    /**
     * Returns the NONE code for every track, because no field influences it.
     */
    public int getAutoFillFromChordsType() {
        return AUTO_FILL_FROM_CHORDS_TYPE_NONE;
    }

    public int getChannelNumber() {
        return this.channelNumber;
    }

    public int getDefaultVelocity() {
        return this.defaultVelocity;
    }

    public int getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    public int getMidiInputChannelNumber() {
        return this.midiInputChannelNumber;
    }

    public boolean getMute() {
        return this.mute;
    }

    public boolean getRecord() {
        return this.record;
    }

    /**
     * Negative channels are ignored.
     */
    public void setChannelNumber(int channelNumber) {
        if (channelNumber >= 0) {
            this.channelNumber = channelNumber;
        }
    }

    /**
     * A zero or negative velocity is ignored.
     */
    public void setDefaultVelocity(int defaultVelocity) {
        if (defaultVelocity > 0) {
            this.defaultVelocity = defaultVelocity;
        }
    }

    /**
     * Only positive ids are accepted, so 0 is ignored, although the constructor stores any id.
     */
    public void setId(int id) {
        if (id > 0) {
            this.id = id;
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Has no range check, so -1 can be set again.
     */
    void setMidiInputChannelNumber(int channelNumber) {
        this.midiInputChannelNumber = channelNumber;
    }

    void setMute(boolean mute) {
        this.mute = mute;
    }

    void setRecord(boolean record) {
        this.record = record;
    }
}
