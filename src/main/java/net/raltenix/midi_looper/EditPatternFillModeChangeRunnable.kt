/*
 * When the fill mode for pattern editing changes, fully refreshes the pattern and grid screens.
 */
package net.raltenix.midi_looper

class EditPatternFillModeChangeRunnable(private val listener: MainActivityMidiProjectUpdateListener) : Runnable {

    override fun run() {
        val patternFragment = listener.activity.supportFragmentManager.findFragmentByTag("pattern_fragment") as PatternFragment?
        patternFragment?.refreshAll()
        val gridFragment = listener.activity.supportFragmentManager.findFragmentByTag("grid_fragment") as GridFragment?
        gridFragment?.refreshAll("onEditPatternFillModeChange()")
    }
}
