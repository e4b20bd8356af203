package net.raltenix.generalmidistrings;

/**
 * A General MIDI drum note: its note number, name and short initials.
 */
public class GeneralMidiDrumNote {

	public int noteValue;
	public String noteName;
	public String noteNameInitials;

	public GeneralMidiDrumNote(int noteValue, String noteName, String noteNameInitials) {
		this.noteValue = noteValue;
		this.noteName = noteName;
		this.noteNameInitials = noteNameInitials;
	}
}
