/*
 * Tells the looper and perform screens that the solo track changed, without saying which; each is
 * skipped if its fragment is absent.
 */
package net.raltenix.midi_looper

class SoloTrackChangeRunnable(private val listener: MainActivityMidiProjectUpdateListener) : Runnable {

    override fun run() {
        val looperFragment = listener.activity.supportFragmentManager.findFragmentByTag("looper_fragment") as LooperFragment?
        looperFragment?.onSoloTrackChange()
        val performFragment = listener.activity.supportFragmentManager.findFragmentByTag("perform_fragment") as PerformFragment?
        performFragment?.onSoloTrackChange()
    }
}
