/*
 * One entry of the sequencer play list: a sequence id, a loop count, and two lists of fill
 * numbers, one for breaks and one for ends. The add methods skip numbers already present, so each
 * list acts as a set. The toggle methods call the contains methods first; these replace a null
 * list with an empty one before add or remove touch it. deepClone copies the item through
 * in-memory serialization.
 */
package net.raltenix.midi_project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MidiProjectSequencerItem implements Serializable {
    private List<Integer> fillBreakNumbers;
    private List<Integer> fillEndNumbers;
    private int sequenceId = 0;
    private int numberOfLoop = 0;

    /**
     * Copies the given lists into new ones, so later changes to the caller's lists do not reach
     * the item. A null list becomes an empty one.
     */
    public MidiProjectSequencerItem(int sequenceId, int numberOfLoop, List<Integer> fillBreakNumbers, List<Integer> fillEndNumbers) {
        this.sequenceId = sequenceId;
        this.numberOfLoop = numberOfLoop;
        this.fillBreakNumbers = new ArrayList<>();
        if (fillBreakNumbers != null) {
            this.fillBreakNumbers.addAll(fillBreakNumbers);
        }
        this.fillEndNumbers = new ArrayList<>();
        if (fillEndNumbers != null) {
            this.fillEndNumbers.addAll(fillEndNumbers);
        }
    }

    /**
     * Skipping duplicates keeps each number at most once.
     */
    public void addFillBreakNumber(int number) {
        if (!this.fillBreakNumbers.contains(number)) {
            this.fillBreakNumbers.add(number);
        }
    }

    public void addFillEndNumber(int number) {
        if (!this.fillEndNumbers.contains(number)) {
            this.fillEndNumbers.add(number);
        }
    }

    /**
     * Replaces a null list with an empty one before checking. The add and remove methods do not do
     * this, which is why the toggle methods call this first.
     */
    public boolean containsFillBreakNumber(int number) {
        if (this.fillBreakNumbers == null) {
            this.fillBreakNumbers = new ArrayList<>();
        }
        return this.fillBreakNumbers.contains(number);
    }

    public boolean containsFillEndNumber(int number) {
        if (this.fillEndNumbers == null) {
            this.fillEndNumbers = new ArrayList<>();
        }
        return this.fillEndNumbers.contains(number);
    }

    /**
     * Returns null after printing the stack trace if serialization fails.
     */
    public MidiProjectSequencerItem deepClone() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(this);
            return (MidiProjectSequencerItem) new ObjectInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray())).readObject();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Integer> getFillBreakNumbers() {
        return this.fillBreakNumbers;
    }

    public List<Integer> getFillEndNumbers() {
        return this.fillEndNumbers;
    }

    public int getNumberOfLoop() {
        return this.numberOfLoop;
    }

    public int getSequenceId() {
        return this.sequenceId;
    }

    /**
     * Drops all break numbers by putting a new empty list in place of the old one.
     */
    public void initFillBreakNumbers() {
        this.fillBreakNumbers = new ArrayList<>();
    }

    public void initFillEndNumbers() {
        this.fillEndNumbers = new ArrayList<>();
    }

    /**
     * The Integer parameter makes List.remove(Object) remove the value, not the element at that
     * index. Example: removing 3 from [1, 3] gives [1].
     */
    public void removeFillBreakNumber(Integer num) {
        this.fillBreakNumbers.remove(num);
    }

    public void removeFillEndNumber(Integer num) {
        this.fillEndNumbers.remove(num);
    }

    public void setNumberOfLoop(int numberOfLoop) {
        this.numberOfLoop = numberOfLoop;
    }

    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }

    /**
     * Example: with [2], toggling 2 gives [] and toggling 5 gives [2, 5].
     */
    public void toggleFillBreakNumber(Integer num) {
        if (containsFillBreakNumber(num)) {
            removeFillBreakNumber(num);
        } else {
            addFillBreakNumber(num);
        }
    }

    public void toggleFillEndNumber(Integer num) {
        if (containsFillEndNumber(num)) {
            removeFillEndNumber(num);
        } else {
            addFillEndNumber(num);
        }
    }
}
