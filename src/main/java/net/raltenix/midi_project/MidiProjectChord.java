/*
 * A chord stored as a root plus a list of intervals. The constructor copies the given list.
 * addInterval, setIntervals and toggleInterval skip values already present. getIntervalsBoolean
 * folds the intervals into a twelve-slot pitch-class mask.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MidiProjectChord implements Serializable {

    private int root;
    private List<Integer> intervals;

    public MidiProjectChord(int root, List<Integer> intervals) {

        this.root = root;
        this.intervals = new ArrayList<>();
        // Copying means later changes to the caller's list do not reach this chord; duplicates in
        // it are kept.
        this.intervals.addAll(intervals);
    }

    public void addInterval(Integer note) {
        if (!intervals.contains(note))
            intervals.add(note);
    }

    public boolean containsInterval(Integer note) {
        return intervals.contains(note);
    }

    public List<Integer> getIntervals() {
        // Returns the live list, so changes made by the caller alter the chord.
        return intervals;
    }

    public boolean[] getIntervalsBoolean() {

        boolean[] result = new boolean[12];

        for (int interval : intervals) {
            // Negative intervals are raised by octaves first; e.g. -5 becomes 7, and 14 marks slot
            // 2.
            while (interval < 0)
                interval += 12;
            result[interval % 12] = true;
        }

        return result;
    }

    public int getRoot() {
        return root;
    }

    public void removeInterval(Integer note) {
        // An Integer argument selects List.remove(Object), which removes that value, not the
        // element at that index.
        intervals.remove(note);
    }

    public void setIntervals(int[] intervals) {
        // Replaces the whole set; an empty array leaves no intervals.
        this.intervals.clear();
        for (int note : intervals) {
            if (!this.intervals.contains(note))
                this.intervals.add(note);
        }
    }

    public void setRoot(int root) {
        this.root = root;
    }

    public void toggleInterval(Integer note) {
        if (intervals.contains(note))
            removeInterval(note);
        else
            addInterval(note);
    }

}
