/*
 * Drives MainActivity under Robolectric to check two things: that model and clock changes reach
 * the screens, and that the app behaves as a user sees it on start, play, storage requests and
 * drawer navigation. Each test gets its activity from AppHost and acts through the project, a
 * listener or a view click. It calls AppHost.run before reading anything, then asserts on views,
 * fragment tags, preferences or started intents. Fragment tags in fragment_container tell which
 * normal screen is showing, and fullscreen_fragment_container holds the intro.
 */
package net.raltenix.midi_looper

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.material.navigation.NavigationView
import net.raltenix.metronome.fragments.debug.DebugFragment
import net.raltenix.midi_looper.fragments.debug.DebugUiElementsFragment
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.PermissionsUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Returns the root view of the looper screen, found by its tag; the !! fails the test at once
     * if that fragment is not attached.
     */
    private fun looper(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentByTag(LooperFragment.TAG)!!.requireView()

    // The listener paths from the model and clock to the screens

    @Test
    fun bpmChangeReachesBpmScreen() {
        val activity = AppHost.mainActivity()
        FragmentsUtils.showProjectBpmFragment(activity)
        AppHost.run(100)
        // Setting bpm on the project must update the BPM screen that is already showing, which
        // prints the value without decimals, so 133f reads "133".
        activity.midiProject!!.bpm = 133f
        assertEquals("133", activity.findViewById<TextView>(R.id.bpmTextView).text.toString())
    }

    @Test
    fun trackMuteReachesLooperScreen() {
        val activity = AppHost.mainActivity()
        // Muting track 0 on the model must select the mute button in the first row of the looper's
        // track list.
        activity.midiProject!!.setTrackMute(0, true)
        val row = looper(activity).findViewById<LinearLayout>(R.id.tracksLayout).getChildAt(0) as ViewGroup
        assertTrue(row.findViewById<View>(R.id.muteButton).isSelected)
    }

    @Test
    fun clockBeatReachesLooperScreen() {
        val activity = AppHost.mainActivity()
        val signal = looper(activity).findViewById<View>(R.id.metronomeSignalStartView)
        assertEquals(View.INVISIBLE, signal.visibility)
        // A listener built straight on the activity, with no running clock, must turn the signal
        // view visible and give it an animation.
        MainActivityMidiClockListener(activity).onBeat(false, 4, 0, 8, 0)
        assertEquals(View.VISIBLE, signal.visibility)
        assertNotNull(signal.animation)
    }

    // The app as its user starts and runs it

    @Test
    fun firstStartShowsIntroThenSecondStartTheSavedProject() {
        AppHost.start()
        // The intent that SplashActivity starts is handed to MainActivity, so the main screen is
        // launched as it is after the splash.
        var main = Robolectric.buildActivity(MainActivity::class.java,
            shadowOf(Robolectric.buildActivity(SplashActivity::class.java).setup().get()).nextStartedActivity).setup()
        AppHost.run(1500)
        val fragments = main.get().supportFragmentManager
        // With nothing saved yet, the intro covers the fullscreen container.
        assertEquals(IntroFragment.TAG, fragments.findFragmentById(R.id.fullscreen_fragment_container)?.tag)
        main.get().findViewById<View>(R.id.startButton).performClick()
        AppHost.run(100)
        assertEquals(LooperFragment.TAG, fragments.findFragmentById(R.id.fragment_container)?.tag)
        // Pressing start removes the intro and leaves the looper in the normal container.
        assertEquals(null, fragments.findFragmentById(R.id.fullscreen_fragment_container))
        // Changed after the intro; this bpm must survive the destroy below.
        main.get().midiProject!!.bpm = 127f
        main.pause().stop().destroy()

        // Built without the splash intent, as a later launch; it must skip the intro and load the
        // project with bpm 127.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppHost.run(1500)
        assertEquals(LooperFragment.TAG, main.get().supportFragmentManager.findFragmentById(R.id.fragment_container)?.tag)
        assertEquals(127f, main.get().midiProject!!.bpm)
    }

    @Test
    fun secondStartKeepsTheCatalogMarkedWellUnzipped() {
        // The first start sets the catalog preference; the second start must leave it true rather
        // than clear it.
        AppHost.mainActivity()
        val activity = AppHost.mainActivity()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        assertTrue(prefs.getBoolean(activity.getString(R.string.prefs_catalog_well_unzipped), false))
    }

    @Test
    fun storageRequestWithoutCodeAsksForPermission() {
        val activity = AppHost.mainActivity()
        PermissionsUtils.requestPermissionsStorage(activity)
        // Android takes only request codes >= 0; a granted request replays its screen by code.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestCode >= 0)
    }

    @Test
    fun playThenStopThroughToolbarSoundsThePatternNotes() {
        val activity = AppHost.mainActivity()
        val clock = activity.viewModel!!.midiClockServiceLiveData().value!!
        // With the metronome off, the added note is the only thing the recording should hold above
        // dither.
        activity.viewModel!!.setMetronome(false)
        activity.midiProject!!.addNote(0, 0, 60, 100, 96)
        val wav = File.createTempFile("play", ".wav")
        // The synth writes its output to this temporary WAV file until stopRecording is called
        // below.
        activity.fluidSynthService!!.startRecording(wav)

        activity.findViewById<View>(R.id.toolbarStartImageButton).performClick()
        AppHost.run(1000)
        // The start and stop buttons swap visibility, so each click is checked both by the clock
        // state and by which button is shown.
        assertTrue(clock.isRunning())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.toolbarStopImageButton).visibility)
        activity.findViewById<View>(R.id.toolbarStopImageButton).performClick()
        AppHost.run(200)
        assertFalse(clock.isRunning())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.toolbarStartImageButton).visibility)

        activity.fluidSynthService!!.stopRecording()
        // Skips the 44-byte WAV header and reads the rest as 16-bit little-endian PCM samples.
        val samples = ByteBuffer.wrap(wav.readBytes(), 44, wav.length().toInt() - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // The synth dithers silence by a step or two; the note is far louder.
        assertTrue((0 until samples.limit()).any { Math.abs(samples[it].toInt()) > 1000 })
    }

    @Test
    fun eachDrawerItemOpensItsScreen() {
        val activity = AppHost.mainActivity()
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        val fragments = activity.supportFragmentManager
        val screens = mapOf(
            R.id.nav_perform to PerformFragment.TAG,
            R.id.nav_sequencer to SequencerFragment.TAG, R.id.nav_sequences to SequencesFragment.TAG,
            R.id.nav_tracks to TracksFragment.TAG, R.id.nav_channels to ChannelsFragment.TAG,
            R.id.nav_mixer to MixerFragment.TAG, R.id.nav_soundfonts to "soundfonts_fragment",
            R.id.nav_midi to MidiConnectionsFragment.TAG, R.id.nav_settings to SettingsFragment.TAG,
            R.id.nav_help_about to HelpAboutFragment.TAG, R.id.nav_privacy_project_report to ProjectReportFragment.TAG,
            R.id.nav_privacy_policy to PrivacyPolicyFragment.TAG, R.id.nav_debugUiElements to DebugUiElementsFragment.TAG,
            R.id.nav_debug to DebugFragment.TAG, R.id.nav_looper to LooperFragment.TAG)
        // mapOf keeps insertion order, so the items open in the listed order. The last one,
        // nav_looper, leaves the looper showing for the reverb check below.
        for ((item, tag) in screens) {
            menu.performIdentifierAction(item, 0)
            AppHost.run(100)
            assertEquals(tag, fragments.findFragmentById(R.id.fragment_container)?.tag)
        }

        // Without premium, the reverb item offers the purchase instead of its screen.
        menu.performIdentifierAction(R.id.nav_reverb, 0)
        AppHost.run(100)
        assertNotNull(fragments.findFragmentByTag(PurchaseDialogFragment.TAG))
        assertEquals(LooperFragment.TAG, fragments.findFragmentById(R.id.fragment_container)?.tag)

        menu.performIdentifierAction(R.id.nav_app_settings, 0)
        // The app-settings item starts the system details screen for this package, so it is
        // checked through the started intent rather than a fragment.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:" + activity.packageName, intent.dataString)
    }
}
