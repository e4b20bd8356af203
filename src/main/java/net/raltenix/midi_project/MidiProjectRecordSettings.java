/*
 * Holds two serializable recording switches, one for note events and one for controller change
 * events; notes start enabled and controller changes start disabled.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectRecordSettings implements Serializable {
    private boolean recordNotesEvents = true;
    private boolean recordCcsEvents = false;

    /**
     * Package-private, so only code in this package can create the settings.
     */
    MidiProjectRecordSettings() {
    }

    public boolean getRecordCcsEvents() {
        return this.recordCcsEvents;
    }

    public boolean getRecordNotesEvents() {
        return this.recordNotesEvents;
    }

    public void setRecordCcsEvents(boolean enable) {
        this.recordCcsEvents = enable;
    }

    public void setRecordNotesEvents(boolean enable) {
        this.recordNotesEvents = enable;
    }
}
