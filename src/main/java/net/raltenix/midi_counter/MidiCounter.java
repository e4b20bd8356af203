/*
 * Tracks which MIDI notes are held on each channel, using a list of channel trackers that grows on
 * demand. Every public call follows the same order: it checks the channel against
 * MAX_NUMBER_OF_CHANNELS, then calls fixChannels so the list reaches that index, then hands the
 * note to that channel's counters and pending note-on queues.
 */
package net.raltenix.midi_counter;

import java.io.Serializable;
import java.util.ArrayList;

public class MidiCounter implements Serializable {

    public static int MAX_NUMBER_OF_CHANNELS = 128;
    public static int NUMBER_OF_NOTES = 128;

    private ArrayList<MidiCounterChannel> channels = new ArrayList<>();

    /**
     * Forgets every pending note on every channel.
     */
    public void allNotesOff() {
        // Drops the channel objects themselves; later calls rebuild empty ones through
        // fixChannels.
        channels.clear();
    }

    public void fixChannels(int channelNum) {

        if (channelNum < 0 || channelNum >= MAX_NUMBER_OF_CHANNELS)
            return;

        // Pads with fresh channels until index channelNum exists; e.g. size 2 and channelNum 4
        // adds three channels.
        while (channels.size() <= channelNum) {
            channels.add(new MidiCounterChannel());
        }

    }

    public MidiCounterChannel getChannel(int channelNum) {

        if (channelNum < 0 || channelNum >= MAX_NUMBER_OF_CHANNELS)
            return null;

        fixChannels(channelNum);

        return channels.get(channelNum);
    }

    public MidiCounterNoteOn getChannelNoteOn(int channelNum, int noteValue) {

        if (channelNum < 0 || channelNum >= MAX_NUMBER_OF_CHANNELS)
            return null;

        fixChannels(channelNum);

        // Index 0 gives the oldest pending note-on for this note value, or null when none is
        // queued.
        return channels.get(channelNum).getNoteOn(noteValue, 0);
    }

    public void noteOff(int channelNum, int noteValue) {

        if (channelNum < 0 || channelNum >= MAX_NUMBER_OF_CHANNELS)
            return;

        fixChannels(channelNum);

        channels.get(channelNum).noteOff(noteValue);
    }

    public void noteOn(int channelNum, int noteValue, int velocity, int tick) {

        if (channelNum < 0 || channelNum >= MAX_NUMBER_OF_CHANNELS)
            return;

        fixChannels(channelNum);

        channels.get(channelNum).noteOn(noteValue, velocity, tick);
    }

}
