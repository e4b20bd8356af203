/*
 * Reports a channel controller change to the channel settings and mixer screens, each found by tag
 * and skipped if absent.
 */
package net.raltenix.midi_looper

class ChangeChannelCcRunnable(private val listener: MainActivityMidiProjectUpdateListener, private val channelIndex: Int, private val type: Int, private val inputId: Int, private val value: Int) : Runnable {

    override fun run() {
        val channelSettingsFragment = listener.activity.supportFragmentManager.findFragmentByTag("channel_settings_fragment") as ChannelSettingsFragment?
        channelSettingsFragment?.onChangeChannelCc(channelIndex, type, inputId)
        val mixerFragment = listener.activity.supportFragmentManager.findFragmentByTag("mixer_fragment") as MixerFragment?
        mixerFragment?.onChangeChannelCc(channelIndex, type, value, inputId)
    }
}
