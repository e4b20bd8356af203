/*
 * Drives a full MainActivity under Robolectric through AppHost and checks the sequence-related
 * screens the way a user touches them: the drawer, the sequence settings screen when it duplicates
 * or creates, the song and sequence lists, the chords screen, a list row's play button, the
 * looper's sequence picker and the save screen. Each test gets a fresh activity from
 * AppHost.mainActivity() and opens a screen with FragmentsUtils. It then lets posted work finish
 * with AppHost.run before reading views found by fragment tag. A screen must be shown and run
 * before view() is called on it, because view() throws when the fragment or its view is not there.
 */
package net.raltenix.midi_looper

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import java.io.File
import net.raltenix.midi_looper.utils.FragmentsUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** Sequences, song mode, the looper's sequence choice, the save screen and the drawer, as a user uses them. */
@RunWith(RobolectricTestRunner::class)
class SequencesScreensTest {
    /**
     * Finds a fragment by tag and returns its root view; the non-null assertion and requireView
     * make a missing fragment or view fail the test right here instead of later as a null.
     */
    private fun view(activity: MainActivity, tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()

    /** Starts the app with a second sequence, "Verse" in 3/4 over 4 bars. */
    private fun twoSequences(): MainActivity {
        val activity = AppHost.mainActivity()
        // The tests built on this helper expect "Verse" at sequence index 1, after the project's
        // default sequence at index 0.
        activity.midiProject!!.addSequence("Verse", 96, 120f, 3, 4, 4, 16, 1)
        return activity
    }

    @Test
    fun drawerOpensScreensLeftOnTheBackStackAgain() {
        val activity = AppHost.mainActivity()
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        // The sequencer and settings screens each appear twice, so these pairs check that picking
        // a screen already left on the back stack brings it back into fragment_container instead
        // of keeping the previous screen.
        for ((item, tag) in listOf(R.id.nav_sequencer to SequencerFragment.TAG, R.id.nav_looper to LooperFragment.TAG,
            R.id.nav_sequencer to SequencerFragment.TAG, R.id.nav_settings to SettingsFragment.TAG,
            R.id.nav_mixer to MixerFragment.TAG, R.id.nav_settings to SettingsFragment.TAG)) {
            menu.performIdentifierAction(item, 0)
            // Fragment transactions are posted, so the container only shows the new screen after
            // AppHost.run lets them commit.
            AppHost.run(100)
            assertEquals(tag, activity.supportFragmentManager.findFragmentById(R.id.fragment_container)?.tag)
        }
    }

    @Test
    fun duplicateGetsThePicksAndTheSourceStays() {
        val activity = AppHost.mainActivity()
        val project = activity.midiProject!!
        val source = project.getSequence(0)
        // Snapshot of the source's numerator, denominator, bar count and division, compared again
        // after the spinners move and after the copy is made.
        val before = listOf(source.numerator, source.denominator, source.numberOfBars, source.division)
        FragmentsUtils.showSequenceSettingsFragment(activity, SequenceSettingsFragment.ACTION_DUPLICATE, 0)
        AppHost.run(200)
        val screen = view(activity, "sequence_settings_fragment")
        // Going by the assertion below, position 2 of the numerator spinner gives 3 and position 3
        // of the bar spinner gives 4; the denominator is read back from its spinner instead of
        // assumed.
        screen.findViewById<Spinner>(R.id.timeSignatureNumeratorSpinner).setSelection(2)
        screen.findViewById<Spinner>(R.id.timeSignatureDenominatorSpinner).setSelection(2)
        screen.findViewById<Spinner>(R.id.numberOfBarSpinner).setSelection(3)
        screen.findViewById<Spinner>(R.id.divisionSpinner).setSelection(0)
        // Moving the spinners alone must not write into the source sequence.
        assertEquals(before, listOf(source.numerator, source.denominator, source.numberOfBars, source.division))

        // Calls the duplicate menu action directly, as a tap on that toolbar item would.
        activity.supportFragmentManager.findFragmentByTag("sequence_settings_fragment")!!
            .onOptionsItemSelected(RoboMenuItem(R.id.fragmentSequenceSettingsActionDuplicate))
        // The new copy is expected to be the last sequence in the project.
        val copy = project.getSequence(project.sequenceCount - 1)
        // The division is checked against the resource array value at the picked position 0, so no
        // tick count is hard-coded.
        val divisions = activity.resources.getIntArray(R.array.divisions_array)
        assertEquals(listOf(3, 4, divisions[0]), listOf(copy.numerator, copy.numberOfBars, copy.division))
        assertEquals(screen.findViewById<Spinner>(R.id.timeSignatureDenominatorSpinner).selectedItem, copy.denominator)
        assertEquals(before, listOf(source.numerator, source.denominator, source.numberOfBars, source.division))
    }

    @Test
    fun newSequencePicksStayAfterLeavingTheApp() {
        val activity = AppHost.mainActivity()
        FragmentsUtils.showSequenceSettingsFragment(activity, SequenceSettingsFragment.ACTION_CREATE, -1)
        AppHost.run(200)
        val spinners = listOf(R.id.timeSignatureNumeratorSpinner, R.id.timeSignatureDenominatorSpinner, R.id.numberOfBarSpinner,
            R.id.divisionSpinner).map { view(activity, SequenceSettingsFragment.TAG).findViewById<Spinner>(it) }
        // All four pickers are set to position 0; the same spinner objects are read again after
        // the activity is left and resumed.
        spinners.forEach { it.setSelection(0) }
        AppHost.leaveAndReturn(activity)
        AppHost.run(100)
        assertEquals(listOf(0, 0, 0, 0), spinners.map { it.selectedItemPosition })
    }

    @Test
    fun songAndSequencesListsKeepOneDividerAfterLeavingTheApp() {
        val activity = AppHost.mainActivity()
        // Each list screen is shown, then the app is left and resumed, and its list must hold
        // exactly one item decoration; a decoration added again on resume would make the count 2.
        for ((show, tag) in listOf(FragmentsUtils::showSequencerFragment to SequencerFragment.TAG,
            FragmentsUtils::showSequencesFragment to SequencesFragment.TAG)) {
            show(activity)
            AppHost.run(200)
            AppHost.leaveAndReturn(activity)
            AppHost.run(100)
            assertEquals(1, view(activity, tag).findViewById<RecyclerView>(R.id.itemsRecyclerView).itemDecorationCount)
        }
    }

    @Test
    fun chordsScreenFollowsTheChosenBar() {
        val activity = AppHost.mainActivity()
        val project = activity.midiProject!!
        // Ticks per bar of the edit pattern, used to put one chord at the start of the first bar
        // and one at the start of the second.
        val bar = project.editPattern.barTickCount
        project.addChord(0, 60, listOf(0, 7), 0)
        project.addChord(bar, 60, listOf(0, 7), 0)
        FragmentsUtils.showSequenceChordsFragment(activity, project.editSequenceIndex, 0)
        AppHost.run(200)
        val fragment = activity.supportFragmentManager.findFragmentByTag(SequenceChordsFragment.TAG) as SequenceChordsFragment
        val bars = fragment.requireView().findViewById<ViewGroup>(R.id.barsLayout)
        val chords = fragment.requireView().findViewById<ViewGroup>(R.id.chordsLayout)
        bars.getChildAt(2).performClick() // bar 2, with its one chord
        chords.getChildAt(1).performClick()
        // With a single bar chosen, progress is measured within that bar: tick bar + bar/2 is
        // halfway into the second bar, so it reads 50.
        fragment.refreshTickLayoutPosition(bar + bar / 2)
        assertEquals(50, fragment.requireView().findViewById<ProgressBar>(R.id.tickProgressBar).progress)
        bars.getChildAt(0).performClick() // all bars: the chosen chord is the second one
        // After switching to all bars the selection stays on the same chord, which is now the
        // second entry, so child 2 is selected and child 1 is not.
        assertEquals(listOf(false, true), listOf(chords.getChildAt(1).isSelected, chords.getChildAt(2).isSelected))
    }

    @Test
    fun sequencesRowPlayButtonPlaysThatSequence() {
        val activity = twoSequences()
        FragmentsUtils.showSequencesFragment(activity)
        AppHost.run(200)
        // AppHost.row finds the row that shows the text "Verse", and its play button is tapped
        // instead of the row itself.
        AppHost.row(view(activity, SequencesFragment.TAG).findViewById(R.id.itemsRecyclerView), "Verse")!!
            .findViewById<View>(R.id.playButton).performClick()
        AppHost.run(200)
        val viewModel = activity.viewModel!!
        // The clock must be running and playing sequence 1, the one twoSequences added;
        // stopPlaying then halts the clock before the test ends.
        assertTrue(viewModel.clockIsRunning())
        assertEquals(1, viewModel.getPlayingSequenceIndex())
        viewModel.stopPlaying()
    }

    @Test
    fun looperSpinnerFollowsTheTappedSequenceRow() {
        val activity = twoSequences()
        FragmentsUtils.showLooperFragment(activity)
        AppHost.run(200)
        val looper = view(activity, LooperFragment.TAG)
        (looper.findViewById<ViewGroup>(R.id.sequencesLayout).getChildAt(1)).findViewById<View>(R.id.textButton).performClick()
        AppHost.run(100)
        // Both the project's edit sequence and the looper's spinner must follow the tap.
        assertEquals(1, activity.midiProject!!.editSequenceIndex)
        assertEquals(1, looper.findViewById<Spinner>(R.id.sequenceSpinner).selectedItemPosition)
    }

    @Test
    fun saveScreenLeavesTheCatalogFolderOut() {
        val activity = AppHost.mainActivity()
        // Read and write storage permissions are granted before the folders are made and the
        // screen opens.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Both folders sit in the app's external files directory; "songs" must appear as a row and
        // "catalog" must not.
        File(activity.getExternalFilesDir(null), "catalog").mkdirs()
        File(activity.getExternalFilesDir(null), "songs").mkdirs()
        FragmentsUtils.showSaveProjectFragment(activity)
        AppHost.run(200)
        val list = view(activity, SaveProjectFragment.TAG).findViewById<ViewGroup>(R.id.filesRecyclerView)
        assertNotNull(AppHost.row(list, "songs"))
        assertNull(AppHost.row(list, "catalog"))
    }
}
