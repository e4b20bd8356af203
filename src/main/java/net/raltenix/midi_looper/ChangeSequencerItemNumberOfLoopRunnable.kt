/*
 * Refreshes the sequencer screen's item list after a loop count changes; skipped when that screen
 * is absent.
 */
package net.raltenix.midi_looper

class ChangeSequencerItemNumberOfLoopRunnable(private val listener: MainActivityMidiProjectUpdateListener) : Runnable {

    override fun run() {
        val sequencerFragment = listener.activity.supportFragmentManager.findFragmentByTag(SequencerFragment.TAG) as SequencerFragment?
        sequencerFragment?.refreshItemsAdapter()
    }
}
