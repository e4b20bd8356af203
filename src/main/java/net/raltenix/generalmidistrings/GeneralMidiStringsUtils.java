/*
 * Reads string-array resources to build General MIDI labels: it merges an override array onto a
 * source array, turns one drum group's comma-separated note numbers into note objects with names
 * and initials, gathers every group's note numbers into one list, slices eight-program blocks and
 * stacks text one character per line. All methods are static and keep no state;
 * getDrumNotesValuesSorted calls getDrumGroupNotes once for each drum group position.
 */
package net.raltenix.generalmidistrings;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;

public class GeneralMidiStringsUtils {

	//------------------------------------------------------------------------------------------------
	public static String[] getArray(Resources resources, int sourceArrayId, int overridingArrayId) {
		
		// Overrides are written into this array, and this same array is returned.
		String[] sArrayStrings = resources.getStringArray(sourceArrayId);
		
		// An id of 0 or below means no override. Example: source {"A","B","C"} with override
		// {"","X","Y","Z"} gives {"A","X","Y"}. Empty entries keep the source text, and entries
		// past the source length are dropped.
		if (overridingArrayId > 0) {
			String[] oArrayStrings = resources.getStringArray(overridingArrayId);		
			for (int i = 0; i < oArrayStrings.length; i++) {
				String s = oArrayStrings[i];
				if (i < sArrayStrings.length) {
					if (s != null && s.length() > 0) {
						sArrayStrings[i] = oArrayStrings[i];
					}
				}
			}
		}

		return sArrayStrings;
	}
	//------------------------------------------------------------------------------------------------
	public static ArrayList<GeneralMidiDrumNote> getDrumGroupNotes(Resources resources, int dgIndex) {
		ArrayList<GeneralMidiDrumNote> drumGroupNotes = new ArrayList<GeneralMidiDrumNote>();
		
		// Note names
		String[] nnArray = resources.getStringArray(R.array.gm_drum_note_array);
		
		// Note initials
		String[] niArray = resources.getStringArray(R.array.gm_drum_note_initials_array);	
		
		// Group note values
		String[] dgnvArray = resources.getStringArray(R.array.gm_drum_group_note_values_array);
		// A group index out of range yields an empty list instead of an exception.
		if (dgIndex >= 0 && dgIndex < dgnvArray.length) {
			// Get note values
			String s = dgnvArray[dgIndex].trim();
			if (s.length() > 0){
				// Only the whole string is trimmed, so each value must be a bare integer: "36, 38"
				// splits into " 38", which makes parseInt throw. Each number also indexes the name
				// and initial arrays directly, so it must be below their lengths.
				String[] snv = s.split(","); // split values
				for (String sv : snv) {		 // create array group notes
					int iv = Integer.parseInt(sv);
					drumGroupNotes.add(new GeneralMidiDrumNote(iv, nnArray[iv], niArray[iv]));
				}
			}
		}
		
		return drumGroupNotes;
	}
	//------------------------------------------------------------------------------------------------
	public static ArrayList<Integer> getDrumNotesValuesSorted(Resources resources) {
		
		ArrayList<Integer> drumNotesSorted = new ArrayList<Integer>();	
		
		// Only the number of entries matters here; each position is used as a group index, and
		// notes keep group order with duplicates kept.
		String[] dgArray = resources.getStringArray(R.array.gm_drum_group_array);
		
		int dgIndex = 0;
		for (String s : dgArray) {
			
			for (GeneralMidiDrumNote dn : getDrumGroupNotes(resources, dgIndex)) {
				drumNotesSorted.add(dn.noteValue);
			}			
			dgIndex++;
		}
		
		return drumNotesSorted;
	}	
	
	//------------------------------------------------------------------------------------------------
	public static ArrayList<GeneralMidiProgram> getPercussionsProgramsGroupPrograms(Resources resources, int index) {
		ArrayList<GeneralMidiProgram> groupPrograms = new ArrayList<GeneralMidiProgram>();
		// Sixteen blocks of eight cover programs 0 to 127. For example, index 2 yields programs 16
		// through 23 with their names. The resource array must hold at least (index + 1) * 8
		// entries.
		if (index >= 0 && index < 16) {
			String[] gmaPpArray = resources.getStringArray(R.array.gm_drum_programs_array);
			int pgn = index * 8;
			for (int i = pgn; i < pgn + 8 ; i++) {
				groupPrograms.add(new GeneralMidiProgram(i, gmaPpArray[i]));
			}
		}
		return groupPrograms;
	}
	//------------------------------------------------------------------------------------------------
	public static ArrayList<GeneralMidiProgram> getProgramGroupPrograms(Resources resources, int index) {
		ArrayList<GeneralMidiProgram> groupPrograms = new ArrayList<GeneralMidiProgram>();
		// Same slicing as the percussion version, applied to the melodic program names.
		if (index >= 0 && index < 16) {
			String[] gmaPpArray = resources.getStringArray(R.array.gm_program_array);
			int pgn = index * 8;
			for (int i = pgn; i < pgn + 8 ; i++) {
				groupPrograms.add(new GeneralMidiProgram(i, gmaPpArray[i]));
			}
		}
		return groupPrograms;
	}
	//------------------------------------------------------------------------------------------------
	public static String getVerticalText(String text) {
		// Each char becomes its own line, so "abc" becomes "a\nb\nc"; an empty string gives an
		// empty result.
		char[] charArray = text.toCharArray();
		String[] stringArray = new String[charArray.length];
		int i = 0;
		for (char c : charArray) {
			stringArray[i] = c + "";
			i++;
		}
		return TextUtils.join("\n", stringArray);
	}
	
}
