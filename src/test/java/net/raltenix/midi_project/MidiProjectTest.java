/*
 * Unit tests of MidiProject and MidiProjectPattern: clearing record layers, duplicating a
 * sequence, deleting a track, filling a pattern from a drum pattern and a Gson round trip. Most
 * tests start from projectWithNotes, whose events sit only at ticks 0, 12, 24 and 36, so each
 * check can look at those ticks alone. Record layer 0 holds the pattern note, and layer 1 holds
 * the recorded note and controller.
 */
package net.raltenix.midi_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MidiProjectTest {

    /**
     * The default project (one drum track, one sequence) with a layer 0 note from 0 to 12, and a
     * recorded note (layer 1) from 24 to 36 plus a recorded CC 7 at 24.
     */
    private static MidiProject projectWithNotes() {
        MidiProject project = new MidiProject();
        // Added straight to the edit pattern with record layer 0, so clearing layer 1 must leave
        // it.
        project.getEditPattern().addNote(0, 9, 36, 100, 12, 0);
        // Added through the project; the tests below expect it in record layer 1, on at tick 24
        // and off at 36.
        project.addNote(24, 9, 38, 90, 36);
        // Controller 7 with value 80 at tick 24, also expected in layer 1.
        project.addCc(24, 9, 7, 80);
        return project;
    }

    @Test
    public void clearRecordLayersRemovesRecordedNoteOnNoteOffAndCcOnly() {
        MidiProject project = projectWithNotes();
        MidiProjectPattern pattern = project.getEditPattern();

        // Only layer 1 goes: the note on and off at 24 and 36 and the controller at 24 are
        // removed, while the layer 0 note at 0 and 12 stays.
        project.clearRecordLayers(1);

        assertEquals(0, pattern.getTick(24).getNotesOnCount());
        assertEquals(0, pattern.getTick(36).getNotesOffCount());
        assertEquals(0, pattern.getTick(24).getCcCount());
        assertEquals(1, pattern.getTick(0).getNotesOnCount());
        assertEquals(1, pattern.getTick(12).getNotesOffCount());
    }

    @Test
    public void duplicateSequenceGivesAnIndependentCopy() {
        MidiProject project = projectWithNotes();

        // Copies sequence 0 into index 1 under the name "copy"; patterns are then fetched by
        // sequence and track index.
        project.duplicateSequence(0, 1, "copy", null, 1);
        MidiProjectPattern source = project.getPattern(0, 0);
        MidiProjectPattern copy = project.getPattern(1, 0);

        assertNotSame(source, copy);
        assertEquals(38, copy.getTick(24).getNoteOn(0).getValue());
        // Clearing the copy's tick 24 must leave the source's note and controller there, so the
        // two patterns share no tick contents.
        copy.getTick(24).clear();
        assertEquals(1, source.getTick(24).getNotesOnCount());
        assertEquals(1, source.getTick(24).getCcCount());
    }

    @Test
    public void deletingTheFirstTrackRemovesItsLinkFromTheSequence() {
        MidiProject project = new MidiProject();
        // The new bass track is linked in the sequence at index 1, after the default drum track.
        project.addTrack(0, "bass");
        MidiProjectPattern bass = project.getPattern(0, 1);

        // Deleting track 0 must drop its link, leaving one, and move the same bass pattern object
        // to index 0.
        project.deleteTrack(0);

        assertEquals(1, project.getSequence(0).getTrackPatternLinkCount());
        assertSame(bass, project.getPattern(0, 0));
    }

    @Test
    public void fillFromALongerDrumPatternStartsAtTheRootAndStopsAtThePatternEnd() {
        MidiProjectPattern drum = new MidiProjectPattern(1, 96, 120f, 4, 4, 2, false);
        drum.addNote(0, 9, 36, 100, 12, 0);
        drum.addNote(100, 9, 38, 100, 112, 0);
        MidiProjectPattern bass = new MidiProjectPattern(2, 96, 120f, 4, 4, 1, false);

        // Root 2 (D) shifted into 24..36 gives 26; the hit at tick 100 lies past the one bar
        bass.fillFromDrum(2, drum, null, 24, 36, 127);
        // Only the drum hit at tick 0 is carried over.
        assertEquals(1, bass.getNotesOnCount());
        assertEquals(26, bass.getTick(0).getNoteOn(0).getValue());
        // The overload with two extra null arguments gives the same single note at 26, and filling
        // again does not add a second note.
        bass.fillFromDrum(2, drum, null, 24, 36, 127, null, null);
        assertEquals(1, bass.getNotesOnCount());
        assertEquals(26, bass.getTick(0).getNoteOn(0).getValue());
    }

    @Test
    public void gsonRoundTripKeepsNotesAndCcs() {
        // Serializes and reads back with a default Gson, so every field read below must survive
        // Gson's default mapping.
        MidiProject loaded = new Gson().fromJson(new Gson().toJson(projectWithNotes()), MidiProject.class);
        MidiProjectPattern pattern = loaded.getEditPattern();

        MidiProjectNoteOn noteOn = pattern.getTick(24).getNoteOn(0);
        assertEquals(9, noteOn.getChannel());
        assertEquals(38, noteOn.getValue());
        assertEquals(100, noteOn.getVelocity());
        assertEquals(1, noteOn.getRecordLayer());
        MidiProjectNoteOff noteOff = pattern.getTick(36).getNoteOff(0);
        assertEquals(38, noteOff.getValue());
        assertEquals(1, noteOff.getRecordLayer());
        MidiProjectCc cc = pattern.getTick(24).getCc(0);
        assertEquals(7, cc.getType());
        assertEquals(80, cc.getValue());
        assertEquals(1, cc.getRecordLayer());
        // The layer 0 note at tick 0 survives too.
        assertEquals(36, pattern.getTick(0).getNoteOn(0).getValue());
    }
}
