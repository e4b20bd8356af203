/*
 * Holds a fixed table of 128 controller mappings and 128 note mappings, indexed by controller
 * number and note value and built once in the constructor. Every controller entry starts on
 * controller channel 0 with type, channel, sequence index and track index at -1, and every note
 * entry starts on note channel 0. Both getters return null for an index outside 0 to 127 rather
 * than throwing, so callers check the result. The BEHAVIOR_ constants are the values held in each
 * entry's behavior field.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectMidiInputsMapping implements Serializable {
    public static int BEHAVIOR_DEFAULT = 0;
    public static int BEHAVIOR_MOMENTARY = 1;
    public static int BEHAVIOR_TOGGLE = 2;
    /**
     * One entry per controller number 0 to 127. The array reference is final, but each entry stays
     * mutable through the object the getter returns.
     */
    private final MidiProjectMidiControllerMapping[] controllersMappings = new MidiProjectMidiControllerMapping[128];
    private boolean mapEventsChannelsToCurrentTrackChannel;
    private final MidiProjectMidiInputsMappingNote[] notesMappings;

    /**
     * A non-static inner class, so each entry holds a reference to its enclosing mapping, and
     * serializing an entry also writes that mapping.
     */
    public class MidiProjectMidiControllerMapping implements Serializable {
        private int behavior = MidiProjectMidiInputsMapping.BEHAVIOR_DEFAULT;
        private int channel = 0;
        private int controllerChannel = 0;
        private int controllerType = 0;
        private int sequenceIndex = -1;
        private int trackIndex = -1;
        private int type = 0;

        /**
         * controllerChannel and controllerType have no getter or setter, so they stay as
         * constructed.
         */
        MidiProjectMidiControllerMapping(int controllerChannel, int controllerType, int type, int channel, int sequenceIndex) {
            this.controllerChannel = controllerChannel;
            this.controllerType = controllerType;
            this.type = type;
            this.channel = channel;
            this.sequenceIndex = sequenceIndex;
        }

        public int getBehavior() {
            return this.behavior;
        }

        public int getChannel() {
            return this.channel;
        }

        public int getSequenceIndex() {
            return this.sequenceIndex;
        }

        public int getTrackIndex() {
            return this.trackIndex;
        }

        public int getType() {
            return this.type;
        }

        public void setBehavior(int behavior) {
            this.behavior = behavior;
        }

        public void setChannel(int channel) {
            this.channel = channel;
        }

        public void setSequenceIndex(int sequenceIndex) {
            this.sequenceIndex = sequenceIndex;
        }

        public void setTrackIndex(int trackIndex) {
            this.trackIndex = trackIndex;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    MidiProjectMidiInputsMapping() {
        int noteIndex = 0;
        int controllerIndex = 0;
        while (true) {
            if (controllerIndex >= this.controllersMappings.length) {
                break;
            }
            // The controller number is the array index. Example: entry 7 is built as (0, 7, -1,
            // -1, -1).
            this.controllersMappings[controllerIndex] = new MidiProjectMidiControllerMapping(0, controllerIndex, -1, -1, -1);
            controllerIndex++;
        }
        // notesMappings is final, so it is assigned here exactly once before the loop fills it.
        this.notesMappings = new MidiProjectMidiInputsMappingNote[128];
        while (noteIndex < this.controllersMappings.length) {
            this.notesMappings[noteIndex] = new MidiProjectMidiInputsMappingNote(0, noteIndex);
            noteIndex++;
        }
    }

    public MidiProjectMidiControllerMapping getControllersMapping(int i) {
        // The literal 128 matches both arrays' length, so index 128 returns null instead of
        // throwing ArrayIndexOutOfBoundsException.
        if (i < 0 || i >= 128) {
            return null;
        }
        return this.controllersMappings[i];
    }

    public MidiProjectMidiInputsMappingNote getNoteMapping(int i) {
        if (i < 0 || i >= 128) {
            return null;
        }
        return this.notesMappings[i];
    }

    @Deprecated
    public boolean mapEventsChannelsToCurrentTrackChannel() {
        return this.mapEventsChannelsToCurrentTrackChannel;
    }

    @Deprecated
    public void setMapEventsChannelsToCurrentTrackChannel(boolean mapEventsChannelsToCurrentTrackChannel) {
        this.mapEventsChannelsToCurrentTrackChannel = mapEventsChannelsToCurrentTrackChannel;
    }
}
