/*
 * Pushes a channel's new mute state to the mixer screen, if a fragment tagged mixer_fragment is
 * present.
 */
package net.raltenix.midi_looper

class ChangeChannelMuteRunnable(private val listener: MainActivityMidiProjectUpdateListener, private val channelIndex: Int, private val mute: Boolean) : Runnable {

    override fun run() {
        val mixerFragment = listener.activity.supportFragmentManager.findFragmentByTag("mixer_fragment") as MixerFragment?
        mixerFragment?.refreshChannelViewMute(channelIndex, mute)
    }
}
