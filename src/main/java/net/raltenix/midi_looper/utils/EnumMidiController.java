/*
 * Controller numbers for MIDI channel-mode messages, used as control bytes.
 */
package net.raltenix.midi_looper.utils;

public class EnumMidiController {

    public static final int ALL_CONTROLLERS_OFF = 121;
    public static final int ALL_NOTES_OFF = 123;

}
