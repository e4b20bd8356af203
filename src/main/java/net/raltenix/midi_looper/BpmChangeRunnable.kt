/*
 * Fans a tempo change out to five screens, looking each up by tag and skipping any that the
 * activity's fragment manager does not hold. Only the BPM screen receives the new value; the
 * others are called without it.
 */
package net.raltenix.midi_looper

class BpmChangeRunnable(private val listener: MainActivityMidiProjectUpdateListener, private val bpm: Float) : Runnable {

    override fun run() {
        val projectBpmFragment = listener.activity.supportFragmentManager.findFragmentByTag(ProjectBpmFragment.TAG) as ProjectBpmFragment?
        projectBpmFragment?.refreshBpmViews(bpm)
        val looperFragment = listener.activity.supportFragmentManager.findFragmentByTag("looper_fragment") as LooperFragment?
        looperFragment?.onBpmChange()
        val performFragment = listener.activity.supportFragmentManager.findFragmentByTag("perform_fragment") as PerformFragment?
        performFragment?.onBpmChange()
        // The sequencer only rebuilds its menu rather than getting a tempo callback.
        val sequencerFragment = listener.activity.supportFragmentManager.findFragmentByTag(SequencerFragment.TAG) as SequencerFragment?
        sequencerFragment?.refreshMenu()
        val drumPadsFragment = listener.activity.supportFragmentManager.findFragmentByTag(DrumPadsFragment.TAG) as DrumPadsFragment?
        drumPadsFragment?.onBpmChange()
    }
}
