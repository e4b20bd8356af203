/*
 * Keeps the ordered play list of sequencer items, each naming a sequence id, a loop count and
 * lists of fill numbers. Positions are list indices. The duplicate, get, move and remove methods
 * ignore positions outside the list, while addItemAt hands its index straight to ArrayList.add.
 * Removal never leaves the list empty.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MidiProjectSequencer implements Serializable {
    private ArrayList<MidiProjectSequencerItem> items = new ArrayList<>();

    public void addItem(int sequenceId, int numberOfLoop, List<Integer> fillBreakNumbers, List<Integer> fillEndNumbers) {
        this.items.add(new MidiProjectSequencerItem(sequenceId, numberOfLoop, fillBreakNumbers, fillEndNumbers));
    }

    public void addItemAt(int position, int sequenceId, int numberOfLoop, List<Integer> fillBreakNumbers, List<Integer> fillEndNumbers) {
        this.items.add(position, new MidiProjectSequencerItem(sequenceId, numberOfLoop, fillBreakNumbers, fillEndNumbers));
    }

    /**
     * Appends the copy at the end. It takes the original's sequence id and loop count, but its
     * fill lists come from the caller, not from the original.
     */
    public void duplicateItem(int position, List<Integer> fillBreakNumbers, List<Integer> fillEndNumbers) {
        if (position < 0 || position >= this.items.size()) {
            return;
        }

        MidiProjectSequencerItem item = this.items.get(position);
        addItem(item.getSequenceId(), item.getNumberOfLoop(), fillBreakNumbers, fillEndNumbers);
    }

    /**
     * Inserts the copy at position, which ArrayList.add allows from 0 to the current size. The
     * item constructor copies the fill lists, so the copy and the original do not share them.
     */
    public void duplicateItemAt(int position, int originalItemPosition) {
        if (originalItemPosition < 0 || originalItemPosition >= this.items.size()) {
            return;
        }

        MidiProjectSequencerItem item = this.items.get(originalItemPosition);
        addItemAt(position, item.getSequenceId(), item.getNumberOfLoop(), item.getFillBreakNumbers(), item.getFillEndNumbers());
    }

    public MidiProjectSequencerItem getItem(int position) {
        if (position < 0 || position >= this.items.size()) {
            return null;
        }

        return this.items.get(position);
    }

    /**
     * Returns the live list, so changes made by callers affect the sequencer.
     */
    public ArrayList<MidiProjectSequencerItem> getItems() {
        return this.items;
    }

    public int getItemsCount() {
        return this.items.size();
    }

    /**
     * The item is removed before it is reinserted, so toPosition counts in the shortened list.
     * Example: A B C moved from 0 to 2 gives B C A.
     */
    public void moveSequence(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

        if (fromPosition < 0 || fromPosition >= this.items.size()) {
            return;
        }

        if (toPosition < 0 || toPosition >= this.items.size()) {
            return;
        }

        MidiProjectSequencerItem item = this.items.get(fromPosition);
        this.items.remove(fromPosition);
        this.items.add(toPosition, item);
    }

    /**
     * Refuses to remove anything while one item or fewer remains.
     */
    public void removeItemAt(int position) {
        if (this.items.size() <= 1) {
            return;
        }

        if (position >= 0 && position < this.items.size()) {
            this.items.remove(position);
        }
    }
}
