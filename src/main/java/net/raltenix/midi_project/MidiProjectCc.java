/*
 * Keeps channel, controller number, value and record layer as plain ints; the record layer is the
 * only one that can change after creation.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

/**
 * One controller change stored in a tick: type is the controller number.
 */
public class MidiProjectCc implements Serializable {
    private int channel;
    private int recordLayer;
    private int type;
    private int value;

    /**
     * Package-private, so instances are created only inside net.raltenix.midi_project; the
     * argument order puts recordLayer last.
     */
    MidiProjectCc(int channel, int type, int value, int recordLayer) {
        this.channel = channel;
        this.type = type;
        this.value = value;
        this.recordLayer = recordLayer;
    }

    public int getChannel() {
        return this.channel;
    }

    public int getRecordLayer() {
        return this.recordLayer;
    }

    public int getType() {
        return this.type;
    }

    public int getValue() {
        return this.value;
    }

    public void setRecordLayer(int recordLayer) {
        this.recordLayer = recordLayer;
    }
}
