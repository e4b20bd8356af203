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
import org.robolectric.shadows.ShadowToast

/** The grid, its import and drum-row choice, and the piano, used as the app is used. */
@RunWith(RobolectricTestRunner::class)
class GridTest {
    private fun MainActivity.open(tag: String, show: (MainActivity) -> Unit): View {
        show(this)
        AppHost.run(400)
        val fragment = supportFragmentManager.findFragmentByTag(tag)!!
        return fragment.view ?: (fragment as DialogFragment).dialog!!.window!!.decorView
    }

    private fun MainActivity.rows() = open("grid_fragment") { FragmentsUtils.showGridFragment(it) }
        .findViewById<ViewGroup>(R.id.notesRowsLayout)

    @Test
    fun gridOpensWithItsRowsAtTheStoredZoomAndPosition() {
        val activity = AppHost.mainActivity()
        activity.midiProject!!.addNote(0, 9, 36, 100, 24)
        activity.midiProject!!.editSequence.gridEditorZoom = 4f
        activity.midiProject!!.editSequence.gridEditorPositionX = 1f
        assertEquals(1, activity.rows().childCount)
        assertTrue(activity.findViewById<View>(R.id.horizontalScrollLayout).paddingLeft < 0)
    }

    @Test
    fun tappingAGridNoteDeletesItAndKeepsALaterLayer0Note() {
        val activity = AppHost.mainActivity()
        val project = activity.midiProject!!
        project.editPattern.addNote(48, 9, 36, 100, 72, 0)
        project.addNote(0, 9, 36, 100, 24)
        val row = activity.rows().getChildAt(0) as ViewGroup
        row.getChildAt(0).performClick()
        assertEquals(0, project.editPattern.getTick(0).notesOn.size)
        assertEquals(1, project.editPattern.getTick(72).notesOff.size)
        assertEquals(1, row.childCount)
    }

    @Test
    fun importRefusesTheSamePatternThenImportsAnotherClearingFirst() {
        val activity = AppHost.mainActivity()
        val project = activity.midiProject!!
        project.duplicateSequence(project.editSequenceIndex, 1, "B", booleanArrayOf(), 1)
        project.getPattern(1, project.editTrackIndex).addNote(0, 9, 38, 100, 24, 0)
        project.addNote(0, 9, 36, 100, 24)
        val dialog = activity.open(ImportPatternDialogFragment.TAG) {
            FragmentsUtils.showImportPatternDialogFragment(it, project.editSequenceIndex, project.editTrackIndex, project.editPatternIndex, 0)
        }
        dialog.findViewById<View>(R.id.importButton).performClick()
        assertEquals("Don't use same pattern", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<Spinner>(R.id.srcSequenceSpinner).setSelection(1)
        dialog.findViewById<Switch>(R.id.clearPatternBeforeImportSwitch).isChecked = true
        dialog.findViewById<View>(R.id.importButton).performClick()
        AppHost.run(200)
        assertEquals(listOf(38), project.editPattern.getUsedNotes(true, -1))
        assertNull(activity.supportFragmentManager.findFragmentByTag(ImportPatternDialogFragment.TAG))
    }

    @Test
    fun chosenDrumNotesGetGridRowsAndShowOnTheirSwitches() {
        val activity = AppHost.mainActivity()
        assertEquals(0, activity.rows().childCount)
        fun snareSwitch() = activity.open(SelectGridDrumNotesFragment.TAG) { FragmentsUtils.showSelectGridDrumNotesFragment(it) }
            .findViewWithTag<Switch>(38)
        snareSwitch().isChecked = true
        activity.supportFragmentManager.popBackStackImmediate()
        AppHost.run(400)
        assertEquals(1, activity.findViewById<ViewGroup>(R.id.notesRowsLayout).childCount)
        assertTrue(snareSwitch().isChecked)
    }

    @Test
    fun pianoHighlightsPlayedKeysAndMarksTheChordRoot() {
        val activity = AppHost.mainActivity()
        val piano = activity.open(PianoFragment.TAG) { FragmentsUtils.showPianoFragment(it) }
            .findViewById<ViewGroup>(R.id.pianoLayout)
        val whites = (24..59).filter { it % 12 in intArrayOf(0, 2, 4, 5, 7, 9, 11) }
        fun key(note: Int) = piano.getChildAt(whites.indexOf(note)) as ViewGroup
        fun touch(note: Int, action: Int) = key(note).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        for (note in intArrayOf(48, 52, 55)) touch(note, MotionEvent.ACTION_DOWN)
        AppHost.run(300)
        assertTrue(key(48).isSelected && key(52).isSelected && key(55).isSelected)
        assertEquals(View.VISIBLE, key(48).findViewById<View>(R.id.secondBackgroundLayout).visibility)
        assertEquals(View.GONE, key(52).findViewById<View>(R.id.secondBackgroundLayout).visibility)
        touch(52, MotionEvent.ACTION_UP)
        AppHost.run(300)
        assertFalse(key(52).isSelected)
    }
}
