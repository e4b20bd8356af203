/*
 * After a channel program change, refreshes the program list screen's items and tells the mixer
 * which channel changed; each screen is skipped when not found by tag.
 */
package net.raltenix.midi_looper

class ChangeChannelProgramRunnable(private val listener: MainActivityMidiProjectUpdateListener, private val channelIndex: Int) : Runnable {

    override fun run() {
        val channelProgramFragment = listener.activity.supportFragmentManager.findFragmentByTag(ChannelProgramFragment.TAG) as ChannelProgramFragment?
        channelProgramFragment?.refreshItemsAdapter()
        val mixerFragment = listener.activity.supportFragmentManager.findFragmentByTag("mixer_fragment") as MixerFragment?
        mixerFragment?.onChangeChannelProgram(channelIndex)
    }
}
