package net.raltenix.generalmidistrings;

/**
 * A General MIDI program: its number and name.
 */
public class GeneralMidiProgram {

	public int number;
	public String name;

	public GeneralMidiProgram(int number, String name) {
		this.number = number;
		this.name = name;
	}
}
