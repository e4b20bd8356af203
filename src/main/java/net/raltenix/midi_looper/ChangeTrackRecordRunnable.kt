/*
 * Tells the looper screen which track's record state changed, doing nothing when no looper
 * fragment is found.
 */
package net.raltenix.midi_looper

class ChangeTrackRecordRunnable(private val listener: MainActivityMidiProjectUpdateListener, private val trackIndex: Int) : Runnable {

    override fun run() {
        val looperFragment = listener.activity.supportFragmentManager.findFragmentByTag("looper_fragment") as LooperFragment?
        looperFragment?.onChangeTrackRecord(trackIndex)
    }
}
