/*
 * Exercises the sound-related screens of a full MainActivity: picking a sound font from storage,
 * the mixer's pan and mute controls, reverb reset, channel controller rows, drum pads, the project
 * report's initial controller action, adding a track and switching night mode. Each test opens a
 * screen with FragmentsUtils and lets AppHost.run settle the main loop. It then checks either the
 * views or the state held by fluidSynthService and midiProject. The premium helper writes the
 * premium preference and must run before the screen that reads it opens. The strip helper reads
 * from the mixer, so the mixer has to be shown first.
 */
package net.raltenix.midi_looper

import android.Manifest
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityInitUtils
import net.raltenix.midi_looper.utils.NightModeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** The sound screens (sound fonts, mixer, reverb, project report), track creation and night mode, as a user uses them. */
@RunWith(RobolectricTestRunner::class)
class SoundScreensTest {
    /**
     * Turns on the premium preference with apply(); the callers do this before opening the screens
     * that read it.
     */
    private fun premium(activity: MainActivity) = PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putBoolean(activity.getString(R.string.prefs_iab_premium_enable), true).apply()

    private fun fragment(activity: MainActivity, tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)!!

    /**
     * Returns the mixer's fader strip at the given child index; as the pan test shows, strip 3
     * drives synth channel 3.
     */
    private fun strip(activity: MainActivity, channel: Int) =
        fragment(activity, MixerFragment.TAG).requireView().findViewById<ViewGroup>(R.id.fadersLayout).getChildAt(channel)

    @Test
    fun soundFontPickedFromStorageIsListedAndItsRowsRecycle() {
        val activity = AppHost.mainActivity()
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Copies the app's default sound font into external storage under a new name, so the
        // picker has that file to offer.
        @Suppress("DEPRECATION")
        File(MainActivityInitUtils.getDefaultSoundFontPath(activity)!!).copyTo(File(Environment.getExternalStorageDirectory(), "piano.sf2"), true)
        FragmentsUtils.showSoundFontsFragment(activity)
        AppHost.run(200)
        FragmentsUtils.showSelectSoundfontFragment(activity)
        AppHost.run(200)
        AppHost.tapRow(fragment(activity, SelectSoundfontFragment.TAG).requireView().findViewById(R.id.filesRecyclerView), "piano.sf2")
        // A longer run gives the picked sound font time to load.
        AppHost.run(1000)

        val list = fragment(activity, "soundfonts_fragment").requireView().findViewById<ListView>(R.id.soundFontsList)
        // Two entries: the font loaded at start plus the picked one.
        assertEquals(2, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        // Passing the first row back as the recycled view must return that same view, so rows are
        // reused rather than inflated again.
        assertEquals(row, list.adapter.getView(1, row, list))
        // Once rebound for position 1, the reused row shows piano.sf2, so the picked font is
        // listed second.
        assertEquals("piano.sf2", row.findViewById<TextView>(R.id.nameTextView).text.toString())
    }

    @Test
    fun mixerPanIsHeardAndUnsetPanShowsCentre() {
        val activity = AppHost.mainActivity()
        FragmentsUtils.showMixerFragment(activity)
        AppHost.run(200)
        val pan = strip(activity, 3).findViewById<SeekBar>(R.id.panSeekbar)
        // A channel with no pan set shows 50, the middle of the bar.
        assertEquals(50, pan.progress)
        // The listener is called with fromUser true, as a drag would call it; progress 100 must
        // set controller 10 (pan) of channel 3 to 127.
        shadowOf(pan).onSeekBarChangeListener.onProgressChanged(pan, 100, true)
        assertEquals(127, activity.fluidSynthService!!.getCc(3, 10))
    }

    @Test
    fun mixerMuteSilencesItsChannel() {
        val activity = AppHost.mainActivity()
        // The metronome is turned off so the note on channel 0 is the only thing that could sound.
        activity.viewModel!!.setMetronome(false)
        activity.midiProject!!.addNote(0, 0, 60, 100, 96)
        FragmentsUtils.showMixerFragment(activity)
        AppHost.run(200)
        strip(activity, 0).findViewById<View>(R.id.muteButton).performClick()
        AppHost.run(100)
        assertTrue(strip(activity, 0).findViewById<View>(R.id.muteButton).isSelected)

        val wav = File.createTempFile("mute", ".wav")
        // Records the synth output to a WAV file while the project plays for one second of run
        // time.
        activity.fluidSynthService!!.startRecording(wav)
        activity.viewModel!!.startPlaying(false, false)
        AppHost.run(1000)
        activity.viewModel!!.stopPlaying()
        activity.fluidSynthService!!.stopRecording()
        // Skips the 44-byte header of a plain PCM WAV and reads the rest as little-endian 16-bit
        // samples.
        val samples = ByteBuffer.wrap(wav.readBytes(), 44, wav.length().toInt() - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Every sample must stay under 100 in magnitude, which counts as silence for the muted
        // channel.
        assertTrue((0 until samples.limit()).all { Math.abs(samples[it].toInt()) < 100 })
    }

    @Test
    fun reverbScreenWritesOnlyUserMovesAndResetRestoresWidth() {
        val activity = AppHost.mainActivity()
        premium(activity)
        val synth = activity.fluidSynthService!!
        // Level before the screen opens; just showing the reverb screen must leave it exactly as
        // it was.
        val level = synth.reverbLevel
        FragmentsUtils.showReverbFragment(activity)
        AppHost.run(200)
        assertEquals(level, synth.reverbLevel, 0.0)
        // The reset action must bring the width back to 0.5.
        fragment(activity, "reverb_fragment").onOptionsItemSelected(RoboMenuItem(R.id.fragmentReverbActionReset))
        AppHost.run(100)
        assertEquals(0.5, synth.reverbWidth, 0.0)
    }

    @Test
    fun channelSettingsKeepOneRowPerControllerAfterComingBack() {
        val activity = AppHost.mainActivity()
        // Gives channel 0 a controller 7 value so its settings screen has at least one controller
        // row.
        activity.midiProject!!.setChannelCc(0, 7, 100, 0)
        FragmentsUtils.showChannelSettingsFragment(activity, 0)
        AppHost.run(200)
        AppHost.leaveAndReturn(activity)
        AppHost.run(200)
        // After leaving and coming back there must be one row per controller of the channel; rows
        // from the first showing that stay in place would push the count above that.
        assertEquals(activity.midiProject!!.getChannel(0).ccs.size, activity.findViewById<ViewGroup>(R.id.ccsLayout).childCount)
    }

    @Test
    fun drumPadTouchTakenAwayEndsItsNotes() {
        val activity = AppHost.mainActivity()
        FragmentsUtils.showDrumPadsFragment(activity)
        AppHost.run(200)
        val pad = (activity.findViewById<ViewGroup>(R.id.drumPadsLayout).getChildAt(0) as ViewGroup).getChildAt(0)
        // Down and then cancel at the same point: a cancel with no up must still release the pad.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        AppHost.run(200)
        assertTrue(pad.isSelected)
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1f, 1f, 0))
        AppHost.run(200)
        assertFalse(pad.isSelected)
    }

    @Test
    fun reportInitialControlChangesReachTheSynth() {
        val activity = AppHost.mainActivity()
        activity.midiProject!!.setChannelCc(2, 7, 0, 0)
        // Setting the controller reaches the synth at once, as this check shows.
        assertEquals(0, activity.fluidSynthService!!.getCc(2, 7))
        FragmentsUtils.showProjectReportFragment(activity)
        AppHost.run(200)
        // After the report's init action the synth reads 127 for channel 2's controller 7, no
        // longer the 0 set above.
        fragment(activity, ProjectReportFragment.TAG).onOptionsItemSelected(RoboMenuItem(R.id.actionInitCc))
        assertEquals(127, activity.fluidSynthService!!.getCc(2, 7))
    }

    @Test
    fun newTrackKeepsTheInputChannelPickedOnItsScreen() {
        val activity = AppHost.mainActivity()
        premium(activity)
        FragmentsUtils.showTracksFragment(activity)
        AppHost.run(200)
        activity.findViewById<View>(R.id.tracksAddTrackImageButton).performClick()
        AppHost.run(200)
        val screen = fragment(activity, "track_settings_fragment")
        // Per the assertion below, spinner position 3 gives input channel number 2.
        screen.requireView().findViewById<Spinner>(R.id.midiInputChannelSpinner).setSelection(3)
        screen.onOptionsItemSelected(RoboMenuItem(R.id.fragmentTrackSettingsActionAdd))
        val project = activity.midiProject!!
        // The added track is expected to be the last one.
        assertEquals(2, project.getTrack(project.trackCount - 1).midiInputChannelNumber)
    }

    @Test
    fun firstNightModeSwitchSwitchesToNight() {
        val activity = AppHost.mainActivity()
        // At start the default night mode is MODE_NIGHT_NO, so one switch has to give
        // MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        NightModeUtils.switchNightTheme(activity)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
