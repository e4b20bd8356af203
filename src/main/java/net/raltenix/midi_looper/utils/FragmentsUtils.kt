/*
 * Routes every screen and dialog of the looper through one place, so callers never build fragment
 * transactions themselves. Full screens replace whatever sits in R.id.fragment_container, mostly
 * with one shared slide/fade animation set and a back-stack entry named after the fragment's tag,
 * so Back restores the previous screen. Dialogs are shown with DialogFragment.show instead and
 * never enter the container. Several entry points pass gates before navigating, in a fixed order:
 * the premium flag in the default shared preferences, then storage permission or the MIDI system
 * feature, then a check that the same tagged fragment is not already added. In the chained
 * transactions every step is a safe call, so a null activity ends the chain without committing
 * anything.
 */
package net.raltenix.midi_looper.utils

import android.content.pm.PackageManager
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager

import net.raltenix.files_dialogs.DeleteFileDialogFragment
import net.raltenix.files_dialogs.MoveFileDialogFragment
import net.raltenix.files_dialogs.RenameFileDialogFragment
import net.raltenix.metronome.fragments.debug.DebugFragment
import net.raltenix.midi_looper.ChannelProgramFragment
import net.raltenix.midi_looper.ChannelSettingsFragment
import net.raltenix.midi_looper.ChannelsFragment
import net.raltenix.midi_looper.ClearPatternDialogFragment
import net.raltenix.midi_looper.DrumPadDialogFragment
import net.raltenix.midi_looper.DrumPadsDialogFragment
import net.raltenix.midi_looper.DrumPadsFragment
import net.raltenix.midi_looper.ExportDialogFragment
import net.raltenix.midi_looper.ExportMidiFragment
import net.raltenix.midi_looper.ExportOggFragment
import net.raltenix.midi_looper.ExportWavFragment
import net.raltenix.midi_looper.fragments.debug.DebugUiElementsFragment
import net.raltenix.midi_looper.FillDrumPatternFragment
import net.raltenix.midi_looper.FolderCreateDialogFragment
import net.raltenix.midi_looper.GridFragment
import net.raltenix.midi_looper.HelpAboutFragment
import net.raltenix.midi_looper.ImportPatternDialogFragment
import net.raltenix.midi_looper.IntroFragment
import net.raltenix.midi_looper.LooperFragment
import net.raltenix.midi_looper.MainActivity
import net.raltenix.midi_looper.MidiConnectionsFragment
import net.raltenix.midi_looper.MidiInputsMappingFragment
import net.raltenix.midi_looper.MidiInputsViewerFragment
import net.raltenix.midi_looper.MidiSettingsInputsChannelMappingDialogFragment
import net.raltenix.midi_looper.MixerFragment
import net.raltenix.midi_looper.MixerPercussionFragment
import net.raltenix.midi_looper.PatternFragment
import net.raltenix.midi_looper.PatternSettingsFragment
import net.raltenix.midi_looper.PatternVelocityFragment
import net.raltenix.midi_looper.PerformFragment
import net.raltenix.midi_looper.PianoFragment
import net.raltenix.midi_looper.PrivacyPolicyFragment
import net.raltenix.midi_looper.ProjectBpmFragment
import net.raltenix.midi_looper.ProjectReportFragment
import net.raltenix.midi_looper.ProjectSettingsFragment
import net.raltenix.midi_looper.ProjectsFragment
import net.raltenix.midi_looper.PurchaseDialogFragment
import net.raltenix.midi_looper.R
import net.raltenix.midi_looper.ReverbFragment
import net.raltenix.midi_looper.SaveProjectFragment
import net.raltenix.midi_looper.SelectGridDrumNotesFragment
import net.raltenix.midi_looper.SelectSoundfontFragment
import net.raltenix.midi_looper.SequenceChordsFragment
import net.raltenix.midi_looper.SequenceDivisionDialogFragment
import net.raltenix.midi_looper.SequenceSettingsFragment
import net.raltenix.midi_looper.SequencerFragment
import net.raltenix.midi_looper.SequencerItemSettingsDialogFragment
import net.raltenix.midi_looper.SequencerItemsOrderFragment
import net.raltenix.midi_looper.SequencesFragment
import net.raltenix.midi_looper.SequencesOrderFragment
import net.raltenix.midi_looper.SettingsFragment
import net.raltenix.midi_looper.SoundFontsFragment
import net.raltenix.midi_looper.TrackSettingsFragment
import net.raltenix.midi_looper.TracksFragment

/**
 * Holds no fields: each function works only from its arguments, the activity's support fragment
 * manager and the default shared preferences, so calls need no setup and no particular order.
 */
object FragmentsUtils {

    /**
     * Reads the intro preference and lets the two-argument overload choose the screen. The default
     * is true, so on a first launch, before the key was ever written, the intro opens; once a
     * false value is stored, the looper opens directly.
     */
    fun showActivityStartFragment(activity: FragmentActivity?) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val showIntroScreen = sharedPreferences.getBoolean(activity?.getString(R.string.prefs_show_intro_screen), true)
        showActivityStartFragment(activity, showIntroScreen)
    }

    /**
     * Show Intro fragment or Looper fragment depends by show intro screen option
     * @param activity
     * @param showIntroScreen Show intro screen option
     */
    fun showActivityStartFragment(activity: FragmentActivity?, showIntroScreen: Boolean) {
        // Neither branch adds a back-stack entry, so whichever start screen is chosen becomes the
        // base of the back history rather than an entry that Back can pop.
        if(showIntroScreen) showIntroFragment(activity) else showLooperFragment(activity)
    }

    /**
     * Show intro fragment
     * @param activity
     */
    private fun showIntroFragment(activity: FragmentActivity?) {
        // Uses the separate full-screen container, not R.id.fragment_container, so the replace
        // only removes fragments in that full-screen container and leaves the regular one alone;
        // no animation and no back-stack entry are set.
        activity
                ?.supportFragmentManager
                ?.beginTransaction()
                ?.replace(R.id.fullscreen_fragment_container, IntroFragment.newInstance(), "intro_fragment")
                ?.commit()
    }

    /**
     * Show Select Soundfont fragment
     * @param activity
     */
    fun showSelectSoundfontFragment(activity: MainActivity?) {
        // The picker opens only when PermissionsUtils reports storage access for the
        // soundfont-selection request code; when it reports false, this function commits nothing.
        if(PermissionsUtils.isStoragePermissionGranted(activity, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_SELECT_SOUNDFONT, true)) {
            // Standard transition shared by most screens below: slide_in_right animates the
            // incoming screen, 0 leaves the outgoing one unanimated, and when Back pops the entry
            // the restored screen fades in while this one slides out right. replace first removes
            // every fragment in the container, and addToBackStack records the whole swap so Back
            // reverses it.
            activity?.supportFragmentManager?.
                    beginTransaction()?.
                    setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                    replace(R.id.fragment_container, SelectSoundfontFragment.newInstance(), "select_soundfont_dialog_fragment")?.
                    addToBackStack("select_soundfont_dialog_fragment")?.
                    commit()
        }
    }

    /**
     * Show looper fragment
     * @param activity
     */
    fun showLooperFragment(activity: FragmentActivity?) {
        // Replaces the main container with no animation and no back-stack entry, so the looper
        // sits at the bottom and the screens opened by the other functions stack their entries on
        // top of it.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                replace(R.id.fragment_container, LooperFragment.newInstance(), "looper_fragment")?.
                commit()

    }

    /**
     * Show Mixer fragment
     * @param activity
     */
    fun showMixerFragment(activity: MainActivity?) {
        // No already-added check is made, so two calls in a row push two mixer entries and Back
        // must be pressed twice to leave; only the functions that look up their tag first avoid
        // that.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, MixerFragment.newInstance(), "mixer_fragment")?.
                addToBackStack("mixer_fragment")?.
                commit()
    }

    /**
     * Show Mixer percussion fragment
     * @param activity
     */
    fun showMixerPercussionFragment(activity: MainActivity?) {
        // Same transition and back-stack pattern as the mixer, under its own tag so its entry can
        // be told apart from the plain mixer's.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, MixerPercussionFragment.newInstance(), "mixer_percussion_fragment")?.addToBackStack("mixer_percussion_fragment")?.
                commit()
    }

    /**
     * DialogFragment.show commits its own transaction that adds the dialog under the given tag,
     * outside R.id.fragment_container and without a back-stack entry; the let skips it when the
     * activity is null.
     */
    fun showDrumPadsDialogFragment(activity: MainActivity?) {
        activity?.let {
            DrumPadsDialogFragment.newInstance().show(it.supportFragmentManager, "drum_pads_dialog_fragment")
        }
    }

    /**
     * Row and column are forwarded to the dialog's factory as given, with no range check here.
     */
    fun showDrumPadDialogFragment(activity: MainActivity?, row: Int, column: Int) {
        activity?.let {
            DrumPadDialogFragment.newInstance(row, column).show(it.supportFragmentManager, "drum_pad_dialog_fragment")
        }
    }

    /**
     * Show Drum Pads fragment
     * @param activity
     */
    fun showDrumPadsFragment(activity: FragmentActivity?) {
        // Accepts any FragmentActivity, not only MainActivity, and takes both the tag and the
        // back-stack name from DrumPadsFragment.TAG.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, DrumPadsFragment.newInstance(), DrumPadsFragment.TAG)?.
                addToBackStack(DrumPadsFragment.TAG)?.
                commit()
    }

    /**
     * Show Select Grid Drum Notes fragment
     *
     * @param activity
     */
    fun showSelectGridDrumNotesFragment(activity: FragmentActivity?) {
        // Tag and back-stack name are the class name written as a literal string rather than a TAG
        // constant.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, SelectGridDrumNotesFragment.newInstance(), "SelectGridDrumNotesFragment")?.
                addToBackStack("SelectGridDrumNotesFragment")?.
                commit()
    }

    /**
     * Show Grid fragment
     * @param activity
     */
    fun showGridFragment(activity: MainActivity?) {
        // Plain forward navigation with the shared animation set; nothing is read from preferences
        // first.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, GridFragment.newInstance(), "grid_fragment")?.
                addToBackStack("grid_fragment")?.
                commit()
    }

    /**
     * Show piano fragment
     * @param activity
     */
    fun showPianoFragment(activity: MainActivity?) {
        // Guards against stacking a second piano screen: if a fragment with this tag is already
        // added, return before any transaction. Example: tapping again while the piano shows finds
        // it, isAdded is true and nothing changes; after Back pops it the lookup returns null and
        // a new piano opens.
        @Suppress("DEPRECATION")
        val pianoFragment = activity?.supportFragmentManager?.findFragmentByTag("piano_fragment") as PianoFragment?
        if(pianoFragment?.isAdded == true)  {
            return
        }
        // Reached only when no added piano was found, so at most one piano entry sits on the back
        // stack from this path.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, PianoFragment.newInstance(), "piano_fragment")?.
                addToBackStack("piano_fragment")?.
                commit()
    }

    /**
     * channelNumber is passed to the factory unchanged; tag and back-stack name both come from
     * ChannelProgramFragment.TAG.
     */
    fun showChannelProgramFragment(activity: FragmentActivity?, channelNumber: Int) {
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, ChannelProgramFragment.newInstance(channelNumber), ChannelProgramFragment.TAG)?.
                addToBackStack(ChannelProgramFragment.TAG)?.
                commit()
    }

    /**
     * Show channels fragment
     * @param activity
     */
    fun showChannelsFragment(activity: FragmentActivity?) {
        // Same pattern with ChannelsFragment.TAG as both tag and back-stack name.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, ChannelsFragment.newInstance(), ChannelsFragment.TAG)?.
                addToBackStack(ChannelsFragment.TAG)?.
                commit()
    }

    /**
     * Show Pattern fragment
     * @param activity
     */
    fun showPatternFragment(activity: MainActivity?) {
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, PatternFragment.newInstance(), "pattern_fragment")?.
                addToBackStack("pattern_fragment")?.
                commit()
    }

    /**
     * Show Pattern Settings fragment
     * @param activity
     */
    fun showPatternSettingsFragment(activity: MainActivity?, action: Int, patternIndex: Int?) {
        // The factory takes a plain Int, so a null patternIndex becomes -1. Example: calling with
        // patternIndex null builds PatternSettingsFragment.newInstance(action, -1); calling with 3
        // passes 3.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, PatternSettingsFragment.newInstance(action, patternIndex ?: -1), "pattern_settings_fragment")?.
                addToBackStack("pattern_settings_fragment")?.
                commit()
    }

    /**
     * Show fill drum pattern fragment
     *
     * @param activity
     */
    fun showFillDrumPatternFragment(activity: FragmentActivity?) {
        // Forward navigation with no arguments; the fragment gets everything it needs from its own
        // factory.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, FillDrumPatternFragment.newInstance(), "fill_drum_pattern_fragment")?.
                addToBackStack("fill_drum_pattern_fragment")?.
                commit()
    }

    /**
     * Show Sequences Order fragment
     *
     * @param activity
     */
    fun showSequencesOrderFragment(activity: MainActivity?) {
        // Literal tag, reused as the back-stack name.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, SequencesOrderFragment.newInstance(), "sequences_order_fragment")?.
                addToBackStack("sequences_order_fragment")?.
                commit()
    }

    /**
     * Show Sequencer Items Order fragment
     *
     * @param activity
     */
    fun showSequencerItemsOrderFragment(activity: MainActivity?) {
        // Literal tag, reused as the back-stack name.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, SequencerItemsOrderFragment.newInstance(), "sequencer_items_order_fragment")?.
                addToBackStack("sequencer_items_order_fragment")?.
                commit()
    }

    /**
     * Show Help About fragment
     * @param activity
     */
    fun showHelpAboutFragment(activity: FragmentActivity?) {
        // Accepts any FragmentActivity; no already-added check, so repeated calls stack repeated
        // entries.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, HelpAboutFragment.newInstance(), "help_about_fragment")?.
                addToBackStack("help_about_fragment")?.
                commit()
    }

    /**
     * Show Privacy Policy fragment
     * @param activity
     */
    fun showPrivacyPolicyFragment(activity: MainActivity?) {
        // Same already-added guard as the piano: a privacy policy screen that is already added
        // makes this call return without a transaction.
        @Suppress("DEPRECATION")
        val privacyPolicyFragment = activity?.supportFragmentManager?.findFragmentByTag("privacy_policy_fragment") as PrivacyPolicyFragment?
        if(privacyPolicyFragment?.isAdded == true)  {
            return
        }
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, PrivacyPolicyFragment.newInstance(), "privacy_policy_fragment")?.
                addToBackStack("privacy_policy_fragment")?.
                commit()
    }

    /**
     * DebugFragment here is the one imported from the metronome package's debug fragments, not the
     * looper's own debug package used further down.
     */
    fun showDebugFragment(activity: MainActivity?) {
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, DebugFragment.newInstance(), DebugFragment.TAG)?.
                addToBackStack(DebugFragment.TAG)?.
                commit()
    }

    /**
     * Show Save Project fragment
     * @param activity
     */
    fun showSaveProjectFragment(activity: MainActivity?) {
        // Storage permission is required before anything else; when PermissionsUtils returns
        // false, this returns before reading preferences or touching the fragment manager.
        if(!PermissionsUtils.isStoragePermissionGranted(
                        activity,
                        MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_SAVE_PROJECT,
                        true)) {
            return
        }
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // Path of the last auto-saved active project. getString yields null when the key was never
        // written, and that null goes to the factory as-is.
        val lastActiveProjectFullFilePath = sharedPreferences.getString(activity?.getString(R.string.prefs_auto_save_active_project_user_file_path), null)
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, SaveProjectFragment.newInstance(lastActiveProjectFullFilePath), "save_project_fragment")?.
                addToBackStack("save_project_fragment")?.
                commit()
    }

    /**
     * Show Sequences fragment for select the active sequence
     * @param activity
     */
    fun showSequencesFragment(activity: FragmentActivity?) {
        // Tag and back-stack name both come from SequencesFragment.TAG.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, SequencesFragment.newInstance(), SequencesFragment.TAG)?.
                addToBackStack(SequencesFragment.TAG)?.
                commit()
    }

    /**
     * Show Sequencer fragment
     * @param activity
     */
    fun showSequencerFragment(activity: FragmentActivity?) {
        // Already-added guard keyed on SequencerFragment.TAG: while a sequencer is added, a second
        // call returns without a transaction.
        @Suppress("DEPRECATION")
        val sequencerFragment = activity?.supportFragmentManager?.findFragmentByTag(SequencerFragment.TAG) as SequencerFragment?
        if(sequencerFragment?.isAdded == true)  {
            return
        }

        // Unlike most screens here, no custom animations are set, so the sequencer swaps in
        // without the slide/fade transition, though it still adds a back-stack entry.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                replace(R.id.fragment_container, SequencerFragment.newInstance(), SequencerFragment.TAG)?.
                addToBackStack(SequencerFragment.TAG)?.
                commit()
    }

    /**
     * Show Tracks fragment for select the active track sequence
     * @param activity
     */
    fun showTracksFragment(activity: MainActivity?) {
        // Tag and back-stack name both come from TracksFragment.TAG.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, TracksFragment.newInstance(), TracksFragment.TAG)?.
                addToBackStack(TracksFragment.TAG)?.
                commit()
    }

    /**
     * Show Pattern Velocity fragment
     * @param activity
     */
    fun showPatternVelocityFragment(activity: MainActivity?, sequenceIndex: Int, channelIndex: Int, noteValue: Int) {
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, PatternVelocityFragment.newInstance(noteValue, 0, -1), "pattern_velocity_dialog_fragment")?.
                addToBackStack("pattern_velocity_dialog_fragment")?.
                commit()
    }

    /**
     * Show Perform fragment
     * @param activity
     */
    fun showPerformFragment(activity: MainActivity?) {
        // Forward navigation with no arguments and no already-added check.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, PerformFragment.newInstance(), "perform_fragment")?.
                addToBackStack("perform_fragment")?.
                commit()
    }

    /**
     * Show Soundfonts fragment
     * @param activity
     */
    fun showSoundFontsFragment(activity: MainActivity?) {
        // Forward navigation with no arguments and no already-added check.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, SoundFontsFragment.newInstance(), "soundfonts_fragment")?.
                addToBackStack("soundfonts_fragment")?.
                commit()
    }

    /**
     * channelNumber is forwarded to the factory unchanged under a literal tag.
     */
    fun showChannelSettingsFragment(activity: FragmentActivity?, channelNumber : Int) {
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, ChannelSettingsFragment.newInstance(channelNumber), "channel_settings_fragment")?.
                addToBackStack("channel_settings_fragment")?.
                commit()
    }

    /**
     * Show Project Settings fragment
     *
     * @param activity
     */
    fun showProjectSettingsFragment(activity: MainActivity?) {
        // Already-added guard keyed on ProjectSettingsFragment.TAG, so a second call while the
        // screen is added changes nothing.
        @Suppress("DEPRECATION")
        val projectSettingsFragment = activity?.supportFragmentManager?.findFragmentByTag(ProjectSettingsFragment.TAG) as ProjectSettingsFragment?
        if(projectSettingsFragment?.isAdded == true) {
            return
        }
        // Builds the transaction step by step on a nullable reference instead of one chain; every
        // call is a safe call, so a null activity skips all of them just as the chained form does.
        val fragmentTransaction: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
        fragmentTransaction?.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)
        fragmentTransaction?.replace(R.id.fragment_container, ProjectSettingsFragment.newInstance(), ProjectSettingsFragment.TAG)
        fragmentTransaction?.addToBackStack(ProjectSettingsFragment.TAG)
        // commit only schedules the transaction; the animations, the replace and the back-stack
        // entry take effect together when the fragment manager runs it.
        fragmentTransaction?.commit()
    }

    /**
     * Show Project Report fragment
     *
     * @param activity
     */
    fun showProjectReportFragment(activity: MainActivity?) {
        // Already-added guard keyed on ProjectReportFragment.TAG, followed by the same
        // step-by-step transaction as the project settings screen.
        @Suppress("DEPRECATION")
        val projectReportFragment = activity?.supportFragmentManager?.findFragmentByTag(ProjectReportFragment.TAG) as ProjectReportFragment?
        if(projectReportFragment?.isAdded == true) {
            return
        }
        val fragmentTransaction: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
        fragmentTransaction?.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)
        fragmentTransaction?.replace(R.id.fragment_container, ProjectReportFragment.newInstance(), ProjectReportFragment.TAG)
        fragmentTransaction?.addToBackStack(ProjectReportFragment.TAG)
        fragmentTransaction?.commit()
    }

    /**
     * Show Project Bpm fragment
     *
     * @param activity
     */
    fun showProjectBpmFragment(activity: MainActivity?) {
        // Tag and back-stack name both come from ProjectBpmFragment.TAG; no already-added check.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, ProjectBpmFragment.newInstance(), ProjectBpmFragment.TAG)?.
                addToBackStack(ProjectBpmFragment.TAG)?.
                commit()
    }

    /**
     * Show Sequence Division dialog fragment
     *
     * @param activity
     */
    fun showSequenceDivisionDialogFragment(activity: MainActivity?, sequenceIndex: Int) {
        // The dialog is built even when activity is null; only the show call is skipped then.
        val quantizeDialogFragment = SequenceDivisionDialogFragment.newInstance(sequenceIndex)
        activity?.let { quantizeDialogFragment.show(it.supportFragmentManager, "quantize_dialog_fragment") }
    }

    /**
     * Show Track Settings fragment
     *
     * @param activity
     */
    fun showTrackSettingsFragment(activity: MainActivity?, action: Int, trackIndex: Int) {
        // Premium flag from the default shared preferences; it defaults to false, so a user who
        // never stored true counts as non-premium.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val hasPremiumVersion = sharedPreferences.getBoolean(activity?.getString(R.string.prefs_iab_premium_enable), false)
        // Only action 0 is gated. Example: without premium, action 0 shows the purchase dialog
        // with the track-edition message and returns; action 1 skips the gate and opens the track
        // settings screen.
        if(!hasPremiumVersion && action == 0) {
            showPurchaseDialogFragment(activity, activity?.getString(R.string.premium_message_track_edition))
            return
        }
        // Reached by premium users for any action and by non-premium users for every action except
        // 0.
        val fragmentTransaction: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
        fragmentTransaction?.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)
        fragmentTransaction?.replace(R.id.fragment_container, TrackSettingsFragment.newInstance(action, trackIndex), "track_settings_fragment")
        fragmentTransaction?.addToBackStack("track_settings_fragment")
        fragmentTransaction?.commit()
    }

    /**
     * Show chords sequence fragment
     * @param activity
     */
    fun showSequenceChordsFragment(activity: MainActivity?, sequenceIndex: Int, fillType: Int) {
        // Both sequenceIndex and fillType are forwarded to the factory unchanged.
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, SequenceChordsFragment.newInstance(sequenceIndex, fillType), "sequence_chords_fragment")?.
                addToBackStack("sequence_chords_fragment")?.
                commit()
    }

    /**
     * Show Export Output Dialog fragment
     * @param activity
     */
    fun showExportDialogFragment(activity: MainActivity?) {
        // Created before the null check, so a null activity still builds the dialog but never
        // shows it; the tag comes from ExportDialogFragment.TAG.
        val exportDialogFragment = ExportDialogFragment.newInstance()
        activity?.let { exportDialogFragment.show(it.supportFragmentManager, ExportDialogFragment.TAG) }
    }

    /**
     * Show Export Wav fragment
     *
     * @param activity
     */
    fun showExportWavFragment(activity: MainActivity?, requestId: Int?) {
        // The premium flag is read first and defaults to false when the key was never written.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val hasPremiumVersion = sharedPreferences.getBoolean(activity?.getString(R.string.prefs_iab_premium_enable), false)
        // Export is gated twice in order: a non-premium user gets the purchase dialog with the
        // export message and never reaches the permission check; a premium user then needs storage
        // access.
        if(!hasPremiumVersion) {
            showPurchaseDialogFragment(activity, activity?.getString(R.string.premium_message_export))
            return
        }
        // requestId may be null and is handed to PermissionsUtils unchanged; when the check
        // returns false nothing opens here.
        if(PermissionsUtils.isStoragePermissionGranted(activity, requestId, true)) {
            // The export screen is created with a null argument from its factory.
            activity?.supportFragmentManager?.
                    beginTransaction()?.
                    setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                    replace(R.id.fragment_container, ExportWavFragment.newInstance(null), "export_wav_fragment")?.
                    addToBackStack("export_wav_fragment")?.
                    commit()
        }
    }

    /**
     * Show Export Ogg fragment
     *
     * @param activity
     */
    @Suppress("DEPRECATION")
    fun showExportOggFragment(activity: MainActivity?, requestId: Int?) {
        // Same premium-then-permission sequence as the WAV export, sharing the export purchase
        // message.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val hasPremiumVersion = sharedPreferences.getBoolean(activity?.getString(R.string.prefs_iab_premium_enable), false)
        if(!hasPremiumVersion) {
            showPurchaseDialogFragment(activity, activity?.getString(R.string.premium_message_export))
            return
        }
        // Opens the OGG export screen only for a premium user whose storage check passed.
        if(PermissionsUtils.isStoragePermissionGranted(activity, requestId, true)) {
            activity?.supportFragmentManager?.
                    beginTransaction()?.
                    setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                    replace(R.id.fragment_container, ExportOggFragment.newInstance(null), "export_ogg_fragment")?.
                    addToBackStack("export_ogg_fragment")?.
                    commit()
        }
    }

    /**
     * Show Export Midi fragment
     *
     * @param activity
     */
    @Suppress("DEPRECATION")
    fun showExportMidiFragment(activity: MainActivity?, requestId: Int?) {
        // Same premium-then-permission sequence as the other two exports, sharing the export
        // purchase message.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val hasPremiumVersion = sharedPreferences.getBoolean(activity?.getString(R.string.prefs_iab_premium_enable), false)
        if(!hasPremiumVersion) {
            showPurchaseDialogFragment(activity, activity?.getString(R.string.premium_message_export))
            return
        }
        // Opens the MIDI export screen only for a premium user whose storage check passed.
        if(PermissionsUtils.isStoragePermissionGranted(activity, requestId, true)) {
            activity?.supportFragmentManager?.
                    beginTransaction()?.
                    setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                    replace(R.id.fragment_container, ExportMidiFragment.newInstance(null), "export_midi_fragment")?.
                    addToBackStack("export_midi_fragment")?.
                    commit()
        }
    }

    /**
     * The listener is attached before show, so the dialog already holds its callback when it
     * appears; with a null activity the dialog is still built and configured but never shown.
     */
    fun showDeleteDialogFragment(activity: FragmentActivity?, filePath: String?, deleteListener: DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener) {
        val fragmentManager = activity?.supportFragmentManager
        val deleteFileDialogFragment = DeleteFileDialogFragment.newInstance(filePath)
        deleteFileDialogFragment.setDeleteListener(deleteListener)
        fragmentManager?.let { deleteFileDialogFragment.show(it, "delete_file_dialog_fragment") }
    }

    /**
     * Same order as the delete dialog: create with the path, attach the rename listener, then show
     * only when a fragment manager exists.
     */
    fun showRenameDialogFragment(activity: FragmentActivity?, filePath: String?, renameListener: RenameFileDialogFragment.RenameFileDialogFragmentRenameListener) {
        val fragmentManager = activity?.supportFragmentManager
        val fragment = RenameFileDialogFragment.newInstance(filePath)
        fragment.setRenameListener(renameListener)
        fragmentManager?.let { fragment.show(it, "rename_file_dialog_fragment") }
    }

    /**
     * Same order as the other file dialogs; the tag comes from MoveFileDialogFragment.TAG instead
     * of a literal.
     */
    fun showMoveFileDialogFragment(activity: FragmentActivity?, filePath: String?, moveListener: MoveFileDialogFragment.MoveFileDialogFragmentListener) {
        val fragmentManager = activity?.supportFragmentManager
        val fragment = MoveFileDialogFragment.newInstance(filePath)
        fragment.setListener(moveListener)
        fragmentManager?.let { fragment.show(it, MoveFileDialogFragment.TAG) }
    }

    /**
     * Show Projects fragment for access to loaded or save projects on storage
     *
     * @param activity
     */
    fun showProjectsFragment(activity: MainActivity?) {
        // Storage permission is checked first with the open-projects request code; a false result
        // returns before reading preferences.
        if(!PermissionsUtils.isStoragePermissionGranted(activity, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_PROJECTS, true)) {
            return
        }
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // Null when no project path was ever stored; the projects screen receives that value
        // unchanged.
        val lastActiveProjectFullFilePath = sharedPreferences.getString(activity?.getString(R.string.prefs_auto_save_active_project_user_file_path), null)
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, ProjectsFragment.newInstance(lastActiveProjectFullFilePath), ProjectsFragment.TAG)?.
                addToBackStack(ProjectsFragment.TAG)?.
                commit()
    }

    /**
     * action and itemPosition go straight to the dialog factory; the tag comes from
     * SequencerItemSettingsDialogFragment.TAG.
     */
    fun showSequencerItemSettingsDialogFragment(activity: MainActivity?, action: Int, itemPosition: Int) {
        activity?.let {
            SequencerItemSettingsDialogFragment.newInstance(action, itemPosition).show(it.supportFragmentManager, SequencerItemSettingsDialogFragment.TAG)
        }
    }

    /**
     * Two gates run in order: the premium flag first, then the already-added check, so a
     * non-premium user always gets the purchase dialog with the reverb message.
     */
    fun showReverbFragment(activity: MainActivity?) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val hasPremiumVersion = sharedPreferences.getBoolean(activity?.getString(R.string.prefs_iab_premium_enable), false)
        if(!hasPremiumVersion) {
            showPurchaseDialogFragment(activity, activity?.getString(R.string.premium_message_reverb))
            return
        }
        // For premium users, an added reverb screen makes this return without a second
        // transaction.
        @Suppress("DEPRECATION")
        val reverbFragment = activity?.supportFragmentManager?.findFragmentByTag("reverb_fragment") as ReverbFragment?
        if(reverbFragment?.isAdded == true)  {
            return
        }
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, ReverbFragment.newInstance(), "reverb_fragment")?.
                addToBackStack("reverb_fragment")?.
                commit()
    }

    /**
     * Although the tag reads as a dialog, this is a regular full-screen transaction into
     * R.id.fragment_container, not DialogFragment.show, and it adds a back-stack entry.
     */
    fun showMidiInputsViewerFragment(activity: FragmentActivity?) {
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, MidiInputsViewerFragment.newInstance(), "midi_inputs_viewer_dialog_fragment")?.
                addToBackStack("midi_inputs_viewer_dialog_fragment")?.
                commit()
    }

    /**
     * The `!!` means a null activity throws NullPointerException here instead of being skipped, so
     * callers must pass a live activity.
     */
    fun showClearPatternDialogFragment(activity: MainActivity?, trackId: Int, sequenceId: Int) {
        // trackId and sequenceId are forwarded to the dialog factory unchanged.
        val clearPatternDialogFragment = ClearPatternDialogFragment.newInstance(trackId, sequenceId)
        clearPatternDialogFragment.show(activity!!.supportFragmentManager, "clear_pattern_dialog_fragment")
    }

    /**
     * Show MIDI Settings inputs channel mapping dialog fragment
     * @param activity
     */
    fun showMidiSettingsInputsChannelMappingDialogFragment(activity: MainActivity?) {
        // The dialog is built before the null check; only show depends on the activity.
        val mappingDialogFragment = MidiSettingsInputsChannelMappingDialogFragment.newInstance()
        activity?.let {
            mappingDialogFragment.show(it.supportFragmentManager, "midi_settings_inputs_channel_mapping_dialog_fragment")
        }
    }

    /**
     * Gates on the device's MIDI feature, then on the already-added check, before navigating.
     */
    fun showMidiConnectionsFragment(activity: MainActivity?) {
        val packageManager = activity?.packageManager
        // A null package manager counts as lacking the feature through ?: false. Example: on a
        // device without FEATURE_MIDI, a long toast appears and no screen opens.
        if(!(packageManager?.hasSystemFeature(PackageManager.FEATURE_MIDI) ?: false)) {
            Toast.makeText(activity, R.string.midi_device_feature_not_found, Toast.LENGTH_LONG).show()
            return
        }
        // Already-added guard for the connections screen, reached only on devices that report MIDI
        // support.
        @Suppress("DEPRECATION")
        val midiConnectionsFragment = activity?.supportFragmentManager?.findFragmentByTag("midi_connections_fragment") as MidiConnectionsFragment?
        if(midiConnectionsFragment?.isAdded == true)  {
            return
        }
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, MidiConnectionsFragment.newInstance(), "midi_connections_fragment")?.
                addToBackStack("midi_connections_fragment")?.
                commit()
    }

    /**
     * Tag and back-stack name both come from DebugUiElementsFragment.TAG.
     */
    fun showDebugUiElementsFragment(activity: MainActivity?) {
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, DebugUiElementsFragment.newInstance(), DebugUiElementsFragment.TAG)?.
                addToBackStack(DebugUiElementsFragment.TAG)?.
                commit()
    }

    /**
     * Forward navigation under a literal tag, with no feature or already-added check.
     */
    fun showMidiInputsMappingFragment(activity: MainActivity?) {
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, MidiInputsMappingFragment.newInstance(), "midi_inputs_mapping_fragment")?.
                addToBackStack("midi_inputs_mapping_fragment")?.
                commit()
    }

    /**
     * Target of every premium gate above. The inner let shadows the outer `it` with the fragment
     * manager, and the message, which callers may pass as null, goes to the factory unchanged.
     */
    fun showPurchaseDialogFragment(activity: MainActivity?, message: String?) {
        activity?.let {
            val fragmentManager = it.supportFragmentManager
            fragmentManager?.let {
                PurchaseDialogFragment.newInstance(message).show(it, "purchase_dialog_fragment")
            }
        }
    }

    /**
     * All four values are nullable and forwarded to the factory as given; nulls are not replaced
     * by defaults here. The nested lets shadow `it` the same way as in the purchase dialog.
     */
    fun showImportPatternDialogFragment(activity: FragmentActivity?, sequenceIndex: Int?, trackIndex: Int?, patternIndex: Int?, fillMode: Int?) {
        activity?.let {
            it.supportFragmentManager?.let {
                ImportPatternDialogFragment.newInstance(sequenceIndex, trackIndex, patternIndex, fillMode).show(it, "import_pattern_dialog_fragment")
            }
        }
    }

    /**
     * Like the clear-pattern dialog, `!!` requires a non-null activity; the directory path may be
     * null and reaches the factory unchanged.
     */
    fun showFolderCreateDialogFragment(activity: MainActivity?, dirPath: String?) {
        val folderCreateDialogFragment = FolderCreateDialogFragment.newInstance(dirPath)
        folderCreateDialogFragment.show(activity!!.supportFragmentManager, "folder_create_dialog_fragment")
    }

    /**
     * action and sequenceIndex are forwarded to the factory unchanged under a literal tag.
     */
    fun showSequenceSettingsFragment(activity: MainActivity?, action : Int, sequenceIndex: Int) {
        activity?.supportFragmentManager?.
                beginTransaction()?.
                setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)?.
                replace(R.id.fragment_container, SequenceSettingsFragment.newInstance(action, sequenceIndex), "sequence_settings_fragment")?.
                addToBackStack("sequence_settings_fragment")?.
                commit()
    }

    /**
     * Already-added guard keyed on SettingsFragment.TAG: while settings are shown, a second call
     * returns without a transaction.
     */
    fun showSettingsFragment(activity: MainActivity?) {
        @Suppress("DEPRECATION")
        val settingsFragment = activity?.supportFragmentManager?.findFragmentByTag(SettingsFragment.TAG) as SettingsFragment?
        if(settingsFragment?.isAdded == true) {
            return
        }
        // Same step-by-step transaction as the project screens: shared animations, replace under
        // the TAG, back-stack entry with the same name, then commit.
        val fragmentTransaction: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
        fragmentTransaction?.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.fade_in, R.anim.slide_out_right)
        fragmentTransaction?.replace(R.id.fragment_container, SettingsFragment.newInstance(), SettingsFragment.TAG)
        fragmentTransaction?.addToBackStack(SettingsFragment.TAG)
        fragmentTransaction?.commit()
    }

}
