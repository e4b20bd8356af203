/*
 * Holds project MIDI options: whether MIDI clock is sent or listened to, an input channel mapping
 * and an input pitch, through plain getters and setters with no range checks.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectMidiSettings implements Serializable {
    private boolean listenMidiClock = false;
    /**
     * Starts at -1 while the pitch starts at 0, and the setters accept any int.
     */
    private int midiInputsChannelMapping = -1;
    private int midiInputsPitch = 0;
    private boolean sendMidiClock = false;

    /**
     * The constructor is package-private, so only this package creates instances, and the fields
     * keep their declared defaults.
     */
    MidiProjectMidiSettings() {
    }

    public boolean getListenMidiClock() {
        return this.listenMidiClock;
    }

    public int getMidiInputsChannelMapping() {
        return this.midiInputsChannelMapping;
    }

    public int getMidiInputsPitch() {
        return this.midiInputsPitch;
    }

    public boolean getSendMidiClock() {
        return this.sendMidiClock;
    }

    public void setListenMidiClock(boolean listenMidiClock) {
        this.listenMidiClock = listenMidiClock;
    }

    public void setMidiInputsChannelMapping(int midiInputsChannelMapping) {
        this.midiInputsChannelMapping = midiInputsChannelMapping;
    }

    public void setMidiInputsPitch(int midiInputsPitch) {
        this.midiInputsPitch = midiInputsPitch;
    }

    public void setSendMidiClock(boolean sendMidiClock) {
        this.sendMidiClock = sendMidiClock;
    }
}
