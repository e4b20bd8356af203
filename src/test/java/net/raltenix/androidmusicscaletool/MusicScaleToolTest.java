/*
 * Tests of MusicScaleTool's lookups from a set of pitch classes: an exact match for pitch classes
 * 0, 4 and 7, and the triads found inside the seven-note set 0, 2, 4, 5, 7, 9, 11, both checked by
 * their short labels.
 */
package net.raltenix.androidmusicscaletool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class MusicScaleToolTest {

    /**
     * Fills the scale's short label template with the title of its root note, found by ordinal in
     * MusicScaleToolEnumNote.
     */
    private static String label(MusicScaleToolTunedScale scale) {
        return String.format(scale.templateLabelShort, MusicScaleToolEnumNote.values()[scale.rootNote].title);
    }

    /**
     * Builds the twelve-slot pitch-class mask that the lookups take; a value outside 0 to 11
     * throws ArrayIndexOutOfBoundsException.
     */
    private static boolean[] notes(int... pitchClasses) {
        boolean[] notes = new boolean[12];
        for (int pitchClass : pitchClasses) {
            notes[pitchClass] = true;
        }
        return notes;
    }

    @Test
    public void exactMatchFindsCMajorChordFromItsNotes() {
        ArrayList<MusicScaleToolTunedScale> scales = MusicScaleTool.getScales(notes(0, 4, 7));

        assertEquals(1, scales.size());
        assertTrue(scales.get(0).isChord);
        assertEquals("C", label(scales.get(0)));
    }

    @Test
    public void triadsContainedInCMajorScaleAreItsSevenDegrees() {
        ArrayList<String> triads = new ArrayList<>();
        for (MusicScaleToolTunedScale scale : MusicScaleTool.getScalesContainedInNotes(notes(0, 2, 4, 5, 7, 9, 11))) {
            if (scale.isChord && scale.intervals.length == 3) {
                triads.add(label(scale));
            }
        }

        // The order counts as well: the three major triads come first, then the three minor ones,
        // then the diminished one.
        assertEquals(Arrays.asList("C", "F", "G", "Dm", "Em", "Am", "Bdim"), triads);
    }
}
