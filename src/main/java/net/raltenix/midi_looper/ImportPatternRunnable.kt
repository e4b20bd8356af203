/*
 * After a pattern import, rebuilds the grid screen's notes layout if that screen is present.
 */
package net.raltenix.midi_looper

class ImportPatternRunnable(private val listener: MainActivityMidiProjectUpdateListener) : Runnable {

    override fun run() {
        val gridFragment = listener.activity.supportFragmentManager.findFragmentByTag("grid_fragment") as GridFragment?
        gridFragment?.refreshNotesLayout()
    }
}
