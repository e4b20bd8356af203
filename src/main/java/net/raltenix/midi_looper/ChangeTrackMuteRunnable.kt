/*
 * Tells the looper and perform screens which track's mute state changed; the new state itself is
 * not passed, and either screen is skipped if absent.
 */
package net.raltenix.midi_looper

class ChangeTrackMuteRunnable(private val listener: MainActivityMidiProjectUpdateListener, private val trackIndex: Int) : Runnable {

    override fun run() {
        val looperFragment = listener.activity.supportFragmentManager.findFragmentByTag("looper_fragment") as LooperFragment?
        looperFragment?.onChangeTrackMute(trackIndex)

        val performFragment = listener.activity.supportFragmentManager.findFragmentByTag("perform_fragment") as PerformFragment?
        performFragment?.onChangeTrackMute(trackIndex)
    }
}
