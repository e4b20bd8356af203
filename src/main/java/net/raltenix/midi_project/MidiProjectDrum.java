/*
 * Mix settings for one drum: a volume fraction and a mute flag that starts off.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectDrum implements Serializable {

    private float volumePercent;
    private boolean mute;

    public MidiProjectDrum(float volumePercent) {

        // Stored as given, without the clamp applied in setVolumePercent.
        this.volumePercent = volumePercent;

        this.mute = false;
    }

    public boolean getMute() {
        return mute;
    }

    public float getVolumePercent() {
        return volumePercent;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setVolumePercent(float volumePercent) {

        // Clamps to 0 to 1; e.g. 1.4 becomes 1.0 and -0.2 becomes 0.0.
        this.volumePercent = (volumePercent > 1) ? 1.0f : (volumePercent < 0) ? 0.0f : volumePercent;

    }

}
