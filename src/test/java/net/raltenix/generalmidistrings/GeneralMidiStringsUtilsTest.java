/*
 * Robolectric checks of the General MIDI drum resources. Taken together, the drum groups must name
 * every percussion note from 35 to 81 with a name and initials, and the drum image table must give
 * an icon for each of those notes. The names come from GeneralMidiStringsUtils and the icons from
 * GeneralMidiImagesDrumUtils, both read from the test application's resources.
 */
package net.raltenix.generalmidistrings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import net.raltenix.general_midi_images_drum.GeneralMidiImagesDrumUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class GeneralMidiStringsUtilsTest {

    private final Resources resources = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void drumGroupsNameEveryNoteFrom35To81() {
        HashMap<Integer, GeneralMidiDrumNote> notes = new HashMap<>();
        // The group count is the length of the group-name array, and each index from 0 to one less
        // than it is asked for its notes.
        int groups = resources.getStringArray(R.array.gm_drum_group_array).length;
        for (int group = 0; group < groups; group++) {
            for (GeneralMidiDrumNote note : GeneralMidiStringsUtils.getDrumGroupNotes(resources, group)) {
                // Keyed by note value, so a note that appears in two groups counts once, with the
                // later group's entry kept.
                notes.put(note.noteValue, note);
            }
        }
        for (int noteValue = 35; noteValue <= 81; noteValue++) {
            GeneralMidiDrumNote note = notes.get(noteValue);
            assertNotNull("note " + noteValue, note);
            assertFalse("name of " + noteValue, note.noteName.isEmpty());
            assertFalse("initials of " + noteValue, note.noteNameInitials.isEmpty());
        }
        assertEquals("Acoustic Bass Drum", notes.get(35).noteName);
        assertEquals("Open Triangle", notes.get(81).noteName);
        // The index one past the last group gives an empty list rather than an exception.
        assertEquals(0, GeneralMidiStringsUtils.getDrumGroupNotes(resources, groups).size());
    }

    @Test
    public void drumImagesGiveAnIconForEveryNoteFrom35To81() {
        ArrayList<Integer> ids = GeneralMidiImagesDrumUtils.getImageResourcesIds(resources);
        // One slot for each MIDI note value from 0 to 127, indexed by note value.
        assertEquals(128, ids.size());
        // A slot without an icon holds 0, which no resource id uses; note 0 is outside the drum
        // range.
        assertEquals(0, (int) ids.get(0));
        for (int noteValue = 35; noteValue <= 81; noteValue++) {
            assertNotEquals("icon of " + noteValue, 0, (int) ids.get(noteValue));
            assertNotNull(resources.getDrawable(ids.get(noteValue), null));
        }
        // Checks that the ids point at the drum icon drawables by name, not just at any drawable
        // that loads.
        assertEquals("gm_icon_percussion_35", resources.getResourceEntryName(ids.get(35)));
    }
}
