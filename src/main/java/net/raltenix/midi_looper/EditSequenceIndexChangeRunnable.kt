/*
 * Tells the looper screen which sequence is now being edited, doing nothing when no looper
 * fragment is found.
 */
package net.raltenix.midi_looper

class EditSequenceIndexChangeRunnable(private val listener: MainActivityMidiProjectUpdateListener, private val sequenceIndex: Int) : Runnable {

    override fun run() {
        val looperFragment = listener.activity.supportFragmentManager.findFragmentByTag("looper_fragment") as LooperFragment?
        looperFragment?.onEditSequenceIndexChange(sequenceIndex)
    }
}
