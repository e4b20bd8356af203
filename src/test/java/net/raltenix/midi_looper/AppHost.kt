package net.raltenix.midi_looper

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.test.platform.app.InstrumentationRegistry
import midihost.ShadowMidiManager
import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.midi_clock_service.MidiClockService
import net.raltenix.midiconnector.MidiConnectorService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part under Robolectric: Android would create the app's services when the app binds them;
 * here they are built and handed to those binds, with the MIDI stand-in (stubs/host) in place of the MIDI service.
 */
object AppHost {
    fun start() {
        // AndroidX keeps its first view-model factory, with the first test's application, for the whole JVM.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        ShadowMidiManager.install()
        bind(MidiClockService::class.java)
        bind(FluidSynthService::class.java)
        bind(MidiConnectorService::class.java)
    }

    /** Starts the app as on a second start (past its intro) and returns MainActivity once its services are up. */
    fun mainActivity(): MainActivity {
        start()
        val application = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(application).edit()
            .putBoolean(application.getString(R.string.prefs_show_intro_screen), false).apply()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run(1500)
        return activity
    }

    private fun <T : Service> bind(serviceClass: Class<T>) {
        val application = RuntimeEnvironment.getApplication()
        val intent = Intent(application, serviceClass)
        val service = Robolectric.buildService(serviceClass, intent).create().get()
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(application, serviceClass), service.onBind(intent))
    }

    /** Lays the list out and returns the row showing [text], or null. */
    fun row(list: ViewGroup, text: String): View? {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row ->
            ArrayList<View>().also { row.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()
        }
    }

    /** Taps the row of [list] showing [text]. */
    fun tapRow(list: ViewGroup, text: String) {
        row(list, text)!!.performClick()
        run(200)
    }

    /** The app goes to the background and comes back: [activity] pauses, stops, restarts and resumes with its views kept. */
    fun leaveAndReturn(activity: Activity) {
        InstrumentationRegistry.getInstrumentation().run {
            callActivityOnPause(activity); callActivityOnStop(activity)
            callActivityOnRestart(activity); callActivityOnStart(activity); callActivityOnResume(activity)
        }
        // resumes the fragments, as the system does after onResume
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, activity, "onPostResume")
    }

    /** Lets the main looper run while the services' own threads work, for about [millis]. */
    fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }
}
