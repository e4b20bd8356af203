package net.raltenix.midi_project;

import java.io.Serializable;

/**
 * A sound font used by the project; a null path stands for the default font.
 */
public class MidiProjectSoundFont implements Serializable {
    private String path;

    MidiProjectSoundFont(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
