/*
 * Launches the app twice, from SplashActivity into the MainActivity that the splash started, fully
 * destroying the activity between runs. Each run prints the tag of the screen reached and writes a
 * PNG of the window. NATIVE graphics mode lets the decor view draw real pixels into the bitmap.
 * The second run shows what a user sees after the first run's start button was tapped.
 */
package net.raltenix.midi_looper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app twice, as its user would: prints the screen reached and saves a screenshot of each start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Prepares the app once, before both runs.
        AppHost.start()
        for (run in 1..2) {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            // MainActivity is built from the intent the splash screen started, so it gets whatever
            // that intent carries.
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
            AppHost.run(2000)
            val activity = main.get()
            val fragments = activity.supportFragmentManager
            // A full-screen fragment, when there is one, covers the normal container, so it is
            // looked up first.
            val screen = fragments.findFragmentById(R.id.fullscreen_fragment_container)
                ?: fragments.findFragmentById(R.id.fragment_container)
            println("Start $run: ${screen?.tag}")
            val window = activity.window.decorView
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            File("target/start-$run.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The user leaves the intro through its start button.
            activity.findViewById<View>(R.id.startButton)?.performClick()
            AppHost.run(200)
            // Tears the activity all the way down so the next run starts a new one.
            main.pause().stop().destroy()
        }
    }
}
