/*
 * Stores named integer and double settings in two pairs of parallel lists, where a key's position
 * in an index list is its value's position in the matching value list. setInt and setNum keep each
 * pair aligned, and getInt and getNum return -1 or -1.0 for a missing key, which reads the same as
 * a stored -1.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;

public class MidiProjectFluidSynthSettings implements Serializable {
    /**
     * Parallel to intValues: the key at position i names the value at position i.
     */
    private ArrayList<String> intIndexes = new ArrayList<>();
    private ArrayList<Integer> intValues = new ArrayList<>();
    private ArrayList<String> numIndexes = new ArrayList<>();
    private ArrayList<Double> numValues = new ArrayList<>();

    MidiProjectFluidSynthSettings() {
    }

    public int getInt(String key) {
        if (this.intIndexes.contains(key)) {
            return this.intValues.get(this.intIndexes.indexOf(key));
        }
        return -1;
    }

    /**
     * Returns the list itself, so changes made through it also change what getInt finds.
     */
    public ArrayList<String> getIntIndexes() {
        return this.intIndexes;
    }

    public double getNum(String key) {
        if (this.numIndexes.contains(key)) {
            return this.numValues.get(this.numIndexes.indexOf(key));
        }
        return -1.0d;
    }

    public ArrayList<String> getNumIndexes() {
        return this.numIndexes;
    }

    /**
     * Replaces the value in place for a known key; otherwise appends to both lists together, so
     * they stay equal in length and each key appears once.
     */
    void setInt(String key, int value) {
        if (this.intIndexes.contains(key)) {
            this.intValues.set(this.intIndexes.indexOf(key), value);
            return;
        }
        this.intIndexes.add(key);
        this.intValues.add(value);
    }

    void setNum(String key, double value) {
        if (this.numIndexes.contains(key)) {
            this.numValues.set(this.numIndexes.indexOf(key), value);
            return;
        }
        this.numIndexes.add(key);
        this.numValues.add(value);
    }
}
