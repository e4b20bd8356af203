/*
 * Pairs a track id with a pattern id. The setters ignore ids of zero or below, while the
 * constructor stores any values.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectTrackPatternLink implements Serializable {
    private int patternId;
    private int trackId;

    MidiProjectTrackPatternLink(int trackId, int patternId) {
        this.trackId = trackId;
        this.patternId = patternId;
    }

    public int getPatternId() {
        return this.patternId;
    }

    public int getTrackId() {
        return this.trackId;
    }

    public void setPatternId(int patternId) {
        if (patternId > 0) {
            this.patternId = patternId;
        }
    }

    public void setTrackId(int trackId) {
        if (trackId > 0) {
            this.trackId = trackId;
        }
    }
}
