/*
 * Checks that each screen of the app opens from MainActivity, through its FragmentsUtils call or a
 * click, and holds its main views. Each screen is described by its fragment tag, a few view ids
 * and a function that shows it. open runs them in list order on one activity, looks up the
 * fragment and views, and dismisses dialogs. Failures are gathered as strings and compared with an
 * empty list, so one run reports every missing screen or view instead of stopping at the first.
 * Because the screens share one activity, a later entry can rely on what an earlier one left
 * showing, as the MIDI settings clicks do.
 */
package net.raltenix.midi_looper

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.quit_confirm.QuitConfirmHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Opens each screen as the app does, from MainActivity, and looks for its main views. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * One screen: the tag it is found by, the view ids that must be under its root, and how to
     * open it.
     */
    private class Screen(val tag: String, val ids: IntArray, val show: (MainActivity) -> Unit)

    /**
     * Takes the ids inline, with the show function as a trailing lambda or as the named show
     * argument.
     */
    private fun screen(tag: String, vararg ids: Int, show: (MainActivity) -> Unit) = Screen(tag, ids, show)

    /** Shows each screen in turn; a dialog is closed once checked. Returns every missing fragment or view. */
    private fun open(activity: MainActivity, screens: List<Screen>): List<String> {
        /**
         * Holds "tag" for a missing fragment, "tag: entry name" for a missing view, or "tag:
         * exception" when opening or checking throws.
         */
        val missing = ArrayList<String>()
        for (screen in screens) {
            try {
                screen.show(activity)
                AppHost.run(200)
                val fragment = activity.supportFragmentManager.findFragmentByTag(screen.tag)
                // Without the fragment there is nothing to search, so that screen's ids are
                // skipped.
                if (fragment == null) { missing.add(screen.tag); continue }
                val dialog = (fragment as? DialogFragment)?.dialog
                // A dialog's views live in its window, so its decor view is searched; any other
                // fragment is searched from its own view.
                val root = dialog?.window?.decorView ?: fragment.requireView()
                for (id in screen.ids) {
                    if (root.findViewById<View>(id) == null) missing.add(screen.tag + ": " + activity.resources.getResourceEntryName(id))
                }
                // Dismissing keeps the next screen from opening over this dialog; other screens
                // are simply replaced by the next one.
                if (dialog != null) (fragment as DialogFragment).dismiss()
            } catch (e: Throwable) {
                // Catches Throwable so that a failure in one screen, such as requireView throwing,
                // is recorded and the rest still open.
                missing.add(screen.tag + ": " + e)
            }
        }
        return missing
    }

    /**
     * Short form for the current project; fails the test if the activity has none.
     */
    private val MainActivity.project get() = midiProject!!

    @Test
    fun mainLooperDrumGridPatternChordPianoPerformIntroBpmClearImportAndDebugScreensOpen() {
        val activity = AppHost.mainActivity()
        // The toolbar, its start and stop buttons, the drawer and the container are checked first,
        // each with its entry name as the failure message.
        for (id in intArrayOf(R.id.toolbar, R.id.toolbarStartImageButton, R.id.toolbarStopImageButton, R.id.navigationView, R.id.fragment_container)) {
            assertNotNull(activity.resources.getResourceEntryName(id), activity.findViewById(id))
        }
        // An empty list means every screen below opened with its views; otherwise the assertion
        // message lists every failure at once.
        assertEquals(listOf<String>(), open(activity, listOf(
            screen("looper_fragment", R.id.sequencesLayout, R.id.trackTextView) { FragmentsUtils.showLooperFragment(it) },
            screen("drum_pads_fragment", R.id.drumPadsLayout, R.id.iconImageView) { FragmentsUtils.showDrumPadsFragment(it) },
            screen("drum_pads_dialog_fragment", R.id.widthTextView, R.id.heightTextView) { FragmentsUtils.showDrumPadsDialogFragment(it) },
            screen("drum_pad_dialog_fragment", R.id.notesSpinner, R.id.testButton) { FragmentsUtils.showDrumPadDialogFragment(it, 0, 0) },
            screen("grid_fragment", R.id.notesRowsLayout, R.id.scrollBarView) { FragmentsUtils.showGridFragment(it) },
            screen("SelectGridDrumNotesFragment", R.id.drumGroupsLayout, R.id.enableSwitch) { FragmentsUtils.showSelectGridDrumNotesFragment(it) },
            screen("fill_drum_pattern_fragment", R.id.barsRowsLayout, R.id.enableCheckBox) { FragmentsUtils.showFillDrumPatternFragment(it) },
            screen("pattern_velocity_dialog_fragment", R.id.notesLayout, R.id.scrollBarView) {
                // Sequence and channel come from the project's current edit state, so the screen
                // opens on what the project is editing.
                FragmentsUtils.showPatternVelocityFragment(it, it.project.editSequenceIndex, it.project.editChannelNumber, -1) },
            screen("pattern_fragment", R.id.notesMainLayout, R.id.barsLayout) { FragmentsUtils.showPatternFragment(it) },
            screen("pattern_settings_fragment", R.id.closeButton) { FragmentsUtils.showPatternSettingsFragment(it, 1, it.project.editPatternIndex) },
            screen("sequence_chords_fragment", R.id.chordsLayout, R.id.barsLayout) { FragmentsUtils.showSequenceChordsFragment(it, it.project.editSequenceIndex, 0) },
            screen("piano_fragment", R.id.pianoLayout, R.id.secondBackgroundLayout) { FragmentsUtils.showPianoFragment(it) },
            screen("perform_fragment", R.id.sequencesLayout, R.id.muteButton) { FragmentsUtils.showPerformFragment(it) },
            screen("bpm_fragment", R.id.bpmTextView, R.id.projectBpmSeekBar) { FragmentsUtils.showProjectBpmFragment(it) },
            screen("clear_pattern_dialog_fragment", R.id.clearWholePatternButton, R.id.topLayoutCloseButton) {
                // Passes the ids of track 0 and of the edit sequence, not their indices.
                FragmentsUtils.showClearPatternDialogFragment(it, it.project.getTrack(0).id, it.project.editSequence.id) },
            screen("import_pattern_dialog_fragment", R.id.srcSequenceSpinner, R.id.importButton) {
                FragmentsUtils.showImportPatternDialogFragment(it, it.project.editSequenceIndex, it.project.editTrackIndex, it.project.editPatternIndex, 0) },
            screen("debug_fragment", R.id.premiumCheckBox, R.id.allPrefsTextView) { FragmentsUtils.showDebugFragment(it) },
            screen("debug_ui_elements_fragment", R.id.buttonsLayout, R.id.imageButtonsLayout) { FragmentsUtils.showDebugUiElementsFragment(it) },
            screen("intro_fragment", R.id.viewPager, R.id.startButton) { FragmentsUtils.showActivityStartFragment(it, true) },
        )))
    }

    @Test
    fun listMixerSoundProjectExportFileMidiSettingsAndDialogScreensOpen() {
        val activity = AppHost.mainActivity()
        // Premium is enabled so the reverb entry opens its screen. Quit confirmation is enabled so
        // QuitConfirmHelper shows the dialog checked at the end.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putBoolean(activity.getString(R.string.prefs_iab_premium_enable), true)
            .putBoolean(activity.getString(R.string.prefs_quit_confirm_enable), true).apply()
        // Opens a screen by clicking a view on whatever screen is showing, instead of through
        // FragmentsUtils.
        fun click(id: Int): (MainActivity) -> Unit = { it.findViewById<View>(id).performClick() }
        // The three click entries use buttons on midi_connections_fragment, so they must follow it
        // in this list. The two settings dialogs are dismissed after their check, which leaves
        // that screen showing for the next click.
        assertEquals(listOf<String>(), open(activity, listOf(
            screen("channels_fragment", R.id.fragmentChannelsRecyclerView, R.id.channelLabelTextView) { FragmentsUtils.showChannelsFragment(it) },
            screen("channel_program_fragment", R.id.channelProgramLabelTextView) { FragmentsUtils.showChannelProgramFragment(it, 0) },
            screen("channel_settings_fragment", R.id.programButton, R.id.ccSeekBar) { FragmentsUtils.showChannelSettingsFragment(it, 0) },
            screen("mixer_fragment", R.id.fadersLayout, R.id.faderSeekbar) { FragmentsUtils.showMixerFragment(it) },
            screen("mixer_percussion_fragment", R.id.faders_layout, R.id.noDrumNoteTextView) { FragmentsUtils.showMixerPercussionFragment(it) },
            screen("soundfonts_fragment", R.id.soundFontsList, R.id.nameTextView) { FragmentsUtils.showSoundFontsFragment(it) },
            screen("reverb_fragment", R.id.reverbEnableCheckBox, R.id.seekBar) { FragmentsUtils.showReverbFragment(it) },
            screen("tracks_fragment", R.id.tracksAddTrackImageButton, R.id.trackLabelTextView) { FragmentsUtils.showTracksFragment(it) },
            screen("track_settings_fragment", R.id.trackNameEditText, R.id.midiInputChannelSpinner) { FragmentsUtils.showTrackSettingsFragment(it, 1, it.project.editTrackIndex) },
            screen("sequences_fragment", R.id.itemsRecyclerView, R.id.labelTextView) { FragmentsUtils.showSequencesFragment(it) },
            screen("sequence_settings_fragment", R.id.sequenceNameEditText, R.id.numberOfBarSpinner) { FragmentsUtils.showSequenceSettingsFragment(it, 1, it.project.editSequenceIndex) },
            screen("sequencer_fragment", R.id.itemsRecyclerView, R.id.sequencerItemLabelTextView) { FragmentsUtils.showSequencerFragment(it) },
            screen("sequencer_item_settings_fragment", R.id.sequenceSpinner, R.id.itemLoopTextView) { FragmentsUtils.showSequencerItemSettingsDialogFragment(it, 1, 0) },
            screen("sequencer_items_order_fragment", R.id.sequencesRecyclerView, R.id.handleView) { FragmentsUtils.showSequencerItemsOrderFragment(it) },
            screen("ProjectSettingsFragment", R.id.recordNotesSwitch, R.id.performModeIntroSequenceSpinner) { FragmentsUtils.showProjectSettingsFragment(it) },
            screen("ProjectReportFragment", R.id.sequencesPatternLengthInTickTextView) { FragmentsUtils.showProjectReportFragment(it) },
            screen("export_dialog_fragment", R.id.exportMidiButton, R.id.exportWavButton) { FragmentsUtils.showExportDialogFragment(it) },
            screen("folder_create_dialog_fragment", R.id.folderNameEditText, R.id.createButton) { FragmentsUtils.showFolderCreateDialogFragment(it, it.filesDir.path) },
            screen("midi_connections_fragment", R.id.midiInputsLayout, R.id.connectCheckBox) { FragmentsUtils.showMidiConnectionsFragment(it) },
            screen("midi_inputs_settings_dialog_fragment", R.id.pitchTextView, R.id.listenMidiClockSwitch, show = click(R.id.inputsSettingsImageButton)),
            screen("midi_outputs_settings_dialog_fragment", R.id.sendMidiClockSwitch, show = click(R.id.outputSettingsImageButton)),
            screen("midi_inputs_mapping_fragment", R.id.noteEventTypeSpinner, R.id.controllerEventTypeSpinner, show = click(R.id.inputMappingImageButton)),
            screen("midi_inputs_viewer_dialog_fragment", R.id.eventsLayout, R.id.scrollView) { FragmentsUtils.showMidiInputsViewerFragment(it) },
            screen("midi_settings_inputs_channel_mapping_dialog_fragment", R.id.channelsLayout, R.id.closeButton) {
                FragmentsUtils.showMidiSettingsInputsChannelMappingDialogFragment(it) },
            screen("settings_fragment", R.id.introScreenCheckBox, R.id.synthGainSeekBar) { FragmentsUtils.showSettingsFragment(it) },
            screen("help_about_fragment", R.id.aboutText, R.id.soundFontsTextView) { FragmentsUtils.showHelpAboutFragment(it) },
            screen("privacy_policy_fragment", R.id.webView) { FragmentsUtils.showPrivacyPolicyFragment(it) },
        )))
        // Runs after the list so its dialog is the latest one shown; finding the remember checkbox
        // shows the quit confirmation opened.
        QuitConfirmHelper.quitConfirm(activity)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.rememberCheckBox))
    }
}
