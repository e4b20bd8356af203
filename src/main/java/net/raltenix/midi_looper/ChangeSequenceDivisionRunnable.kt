/*
 * After a sequence division change, rebuilds the line layouts of the pattern and grid screens and
 * the bar views of the fill-drum screen, then notifies the looper with the sequence index.
 */
package net.raltenix.midi_looper

/**
 * Each lookup is independent, so a missing screen only skips its own update.
 */
class ChangeSequenceDivisionRunnable(private val listener: MainActivityMidiProjectUpdateListener, private val sequenceIndex: Int) : Runnable {

    override fun run() {
        val patternFragment = listener.activity.supportFragmentManager.findFragmentByTag("pattern_fragment") as PatternFragment?
        patternFragment?.refreshLinesLayout()
        val gridFragment = listener.activity.supportFragmentManager.findFragmentByTag("grid_fragment") as GridFragment?
        gridFragment?.refreshLinesLayout()
        val fillDrumPatternFragment = listener.activity.supportFragmentManager.findFragmentByTag("fill_drum_pattern_fragment") as FillDrumPatternFragment?
        fillDrumPatternFragment?.createBarsViews()
        val looperFragment = listener.activity.supportFragmentManager.findFragmentByTag("looper_fragment") as LooperFragment?
        looperFragment?.onChangeSequenceDivision(sequenceIndex)
    }
}
