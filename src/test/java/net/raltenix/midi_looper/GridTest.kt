/*
 * Robolectric tests that open the grid, pattern, fill, import, drum-note selection and piano
 * screens through FragmentsUtils. They act on those screens with clicks and touch events, then
 * check either the project's pattern or the views. open shows a fragment, lets the main looper
 * run, and returns the fragment's view, or for a dialog fragment, its window's root view. Each
 * test starts its own MainActivity through AppHost and edits the project before it opens the
 * screen it checks.
 */
package net.raltenix.midi_looper

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.Switch
import androidx.fragment.app.DialogFragment
import net.raltenix.midi_looper.utils.FragmentsUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The grid, its import and drum-row choice, and the piano, used as the app is used. */
@RunWith(RobolectricTestRunner::class)
class GridTest {
    /**
     * The 400 ms run lets the transaction commit and the views lay out; a dialog fragment's
     * content is reached through its window's decor view.
     */
    private fun MainActivity.open(tag: String, show: (MainActivity) -> Unit): View {
        show(this)
        AppHost.run(400)
        val fragment = supportFragmentManager.findFragmentByTag(tag)!!
        return fragment.view ?: (fragment as DialogFragment).dialog!!.window!!.decorView
    }

    /**
     * Each call shows the grid screen again before finding its row container.
     */
    private fun MainActivity.rows() = open("grid_fragment") { FragmentsUtils.showGridFragment(it) }
        .findViewById<ViewGroup>(R.id.notesRowsLayout)

    @Test
    fun gridOpensWithItsRowsAtTheStoredZoomAndPosition() {
        val activity = AppHost.mainActivity()
        // One note, note 36, so the grid must show exactly one row.
        activity.midiProject!!.addNote(0, 9, 36, 100, 24)
        activity.midiProject!!.editSequence.gridEditorZoom = 4f
        activity.midiProject!!.editSequence.gridEditorPositionX = 1f
        assertEquals(1, activity.rows().childCount)
        // The stored position at zoom 4 shows up as a negative left padding, which moves the
        // content left.
        assertTrue(activity.findViewById<View>(R.id.horizontalScrollLayout).paddingLeft < 0)
    }

    @Test
    fun tappingAGridNoteDeletesItAndKeepsALaterLayer0Note() {
        val activity = AppHost.mainActivity()
        val project = activity.midiProject!!
        // Ends at tick 72, where its note off is checked after the other note is deleted.
        project.editPattern.addNote(48, 9, 36, 100, 72, 0)
        project.addNote(0, 9, 36, 100, 24)
        val row = activity.rows().getChildAt(0) as ViewGroup
        // The row's first child is the cell of the note at tick 0, and clicking it deletes only
        // that note.
        row.getChildAt(0).performClick()
        assertEquals(0, project.editPattern.getTick(0).notesOn.size)
        // The later note keeps its note off at tick 72, and its cell is the one child left in the
        // row.
        assertEquals(1, project.editPattern.getTick(72).notesOff.size)
        assertEquals(1, row.childCount)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun gridBarNumbersStartTwoDpPastTheLabelColumn() {
        val grid = AppHost.mainActivity().open("grid_fragment") { FragmentsUtils.showGridFragment(it) }
        val barNumber = grid.findViewById<ViewGroup>(R.id.patternDurationLayout).getChildAt(0)
        // At xhdpi one dp is 2 px, so the 96 px label column plus 2 dp (4 px) gives a margin of
        // 100.
        assertEquals(96 + 4, (barNumber.layoutParams as ViewGroup.MarginLayoutParams).leftMargin)
    }

    private fun MainActivity.pattern() = open("pattern_fragment") { FragmentsUtils.showPatternFragment(it) }

    @Test
    fun patternDrawsItsNotesWhenItsFirstLayoutHasNoWidth() {
        val activity = AppHost.mainActivity()
        activity.midiProject!!.addNote(0, 9, 36, 100, 6)
        val container = activity.findViewById<View>(R.id.fragment_container)
        // With the container hidden, the pattern fragment's first layout gets no width.
        container.visibility = View.GONE
        val pattern = activity.pattern()
        container.visibility = View.VISIBLE
        // After the container shows again, a later layout must still build the note row.
        AppHost.run(400)
        assertEquals(1, pattern.findViewById<ViewGroup>(R.id.notesRowsLayout).childCount)
    }

    @Test
    fun patternRowTapAddsAOneStepNoteInTheShownBarAndALabelTapNone() {
        val activity = AppHost.mainActivity()
        val project = activity.midiProject!!
        project.setSequenceNumberOfBars(project.editSequenceIndex, 4)
        project.setSequenceNumberOfBars(project.editSequenceIndex, 2)
        project.addNote(0, 9, 36, 100, 6)
        val pattern = activity.pattern()
        // Shows the bar that starts at tick 96, which is where the tap below lands.
        pattern.findViewById<ViewGroup>(R.id.barsLayout).getChildAt(2).findViewById<View>(R.id.floatingActionButton).performClick()
        val row = pattern.findViewById<ViewGroup>(R.id.notesRowsLayout).getChildAt(0)
        val labelWidth = activity.resources.getDimension(R.dimen.pattern_note_label_width)
        // One bar of 96 ticks fills the width right of the label; for example, a 984 px span gives
        // 10.25 px a tick.
        val tickWidth = (pattern.findViewById<View>(R.id.notesMainLayout).width - labelWidth) / 96
        // x = 1 falls on the label, and 9.5 ticks in falls in the middle of tick 9, away from both
        // of its edges.
        for (x in floatArrayOf(1f, labelWidth + 9.5f * tickWidth)) // the label, then tick 96 + 9 of bar 2
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1f, 0))
        // The earlier note plus the one tapped; the tap on the label added nothing.
        assertEquals(2, project.editPattern.notesOnCount)
        assertEquals(1, project.editPattern.getTick(102).notesOn.size)
        // At the default division of 16, a 96-tick bar has 6-tick steps, so the note runs from 102
        // to 108.
        assertEquals(1, project.editPattern.getTick(108).notesOff.size)
    }

    @Test
    fun fillPutsNotesOnTheHighlightedStepsOfEachBar() {
        val activity = AppHost.mainActivity()
        val project = activity.midiProject!!
        project.setSequenceNumerator(project.editSequenceIndex, 5)
        project.setSequenceDenominator(project.editSequenceIndex, 16)
        project.setSequenceNumberOfBars(project.editSequenceIndex, 2)
        // Five sixteenths at 6 ticks each make a 30-tick bar, and division 8 gives 96 / 8 =
        // 12-tick steps, so each bar has steps at 0, 12 and 24 from its start.
        project.setSequenceDivision(project.editSequenceIndex, 8)
        val fill = activity.open(FillDrumPatternFragment.TAG) { FragmentsUtils.showFillDrumPatternFragment(it) }
        fill.findViewById<View>(R.id.stepPlusButton).performClick()
        // Tapping the first note row applies the fill at once, with no confirm button.
        fill.findViewById<ViewGroup>(R.id.notesLayout).getChildAt(0).performClick()
        // 30-tick bars of 12-tick steps: every second step from each bar's start
        assertEquals(listOf(0, 24, 30, 54), (0 until 60).filter { project.editPattern.getTick(it).notesOn.isNotEmpty() })
    }

    @Test
    fun importRefusesTheSamePatternThenImportsAnotherClearingFirst() {
        val activity = AppHost.mainActivity()
        val project = activity.midiProject!!
        // Makes a second sequence at index 1, named B, whose pattern in the edit track holds note
        // 38, while the edit pattern holds note 36.
        project.duplicateSequence(project.editSequenceIndex, 1, "B", booleanArrayOf(), 1)
        project.getPattern(1, project.editTrackIndex).addNote(0, 9, 38, 100, 24, 0)
        project.addNote(0, 9, 36, 100, 24)
        val dialog = activity.open(ImportPatternDialogFragment.TAG) {
            FragmentsUtils.showImportPatternDialogFragment(it, project.editSequenceIndex, project.editTrackIndex, project.editPatternIndex, 0)
        }
        dialog.findViewById<View>(R.id.importButton).performClick()
        // Importing the edit pattern into itself is refused with a toast, and the dialog stays
        // open.
        assertEquals("Don't use same pattern", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<Spinner>(R.id.srcSequenceSpinner).setSelection(1)
        // With clearing on, the 36 already in the edit pattern is removed, so only the imported 38
        // remains.
        dialog.findViewById<Switch>(R.id.clearPatternBeforeImportSwitch).isChecked = true
        dialog.findViewById<View>(R.id.importButton).performClick()
        AppHost.run(200)
        assertEquals(listOf(38), project.editPattern.getUsedNotes(true, -1))
        assertNull(activity.supportFragmentManager.findFragmentByTag(ImportPatternDialogFragment.TAG))
    }

    @Test
    fun chosenDrumNotesGetGridRowsAndShowOnTheirSwitches() {
        val activity = AppHost.mainActivity()
        // A fresh project's grid starts with no rows.
        assertEquals(0, activity.rows().childCount)
        // Each call opens the selection screen again and finds the switch tagged with note value
        // 38.
        fun snareSwitch() = activity.open(SelectGridDrumNotesFragment.TAG) { FragmentsUtils.showSelectGridDrumNotesFragment(it) }
            .findViewWithTag<Switch>(38)
        snareSwitch().isChecked = true
        // Going back to the grid applies the choice, which adds a row for note 38.
        activity.supportFragmentManager.popBackStackImmediate()
        AppHost.run(400)
        assertEquals(1, activity.findViewById<ViewGroup>(R.id.notesRowsLayout).childCount)
        // Reopening the screen shows the switch still on, so the choice was kept.
        assertTrue(snareSwitch().isChecked)
    }

    @Test
    fun pianoHighlightsPlayedKeysAndMarksTheChordRoot() {
        val activity = AppHost.mainActivity()
        val piano = activity.open(PianoFragment.TAG) { FragmentsUtils.showPianoFragment(it) }
            .findViewById<ViewGroup>(R.id.pianoLayout)
        // A white key's child index in the piano layout is its place in this list; for example, 48
        // comes after fourteen white keys from 24, so it is index 14.
        val whites = (24..59).filter { it % 12 in intArrayOf(0, 2, 4, 5, 7, 9, 11) }
        fun key(note: Int) = piano.getChildAt(whites.indexOf(note)) as ViewGroup
        // Touch events go to the key's first child, at a point 1 px in from its corner.
        fun touch(note: Int, action: Int) = key(note).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        // Notes 48, 52 and 55 form a major triad with its root on 48.
        for (note in intArrayOf(48, 52, 55)) touch(note, MotionEvent.ACTION_DOWN)
        AppHost.run(300)
        assertTrue(key(48).isSelected && key(52).isSelected && key(55).isSelected)
        // Only the root key shows its second background, the chord-root mark.
        assertEquals(View.VISIBLE, key(48).findViewById<View>(R.id.secondBackgroundLayout).visibility)
        assertEquals(View.GONE, key(52).findViewById<View>(R.id.secondBackgroundLayout).visibility)
        // Releasing note 52 must deselect that key.
        touch(52, MotionEvent.ACTION_UP)
        AppHost.run(300)
        assertFalse(key(52).isSelected)
    }
}
