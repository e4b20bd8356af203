/*
 * Answers the view model's sound font load callbacks: after a successful load it moves to the UI
 * thread and has the ChannelProgramFragment, if attached, refresh its item list.
 */
package net.raltenix.midi_looper

import net.raltenix.midi_looper.model.MainActivityViewModel

class MainActivityLoadSoundFontListener(private val mainActivity: MainActivity) :
    MainActivityViewModel.OnLoadSoundFontListener {
    override fun onLoaded() {
        mainActivity.runOnUiThread {
            val fragment: ChannelProgramFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    ChannelProgramFragment.TAG
                ) as ChannelProgramFragment?
            fragment?.refreshItemList()
        }
    }

    override fun onError() {
    }
}
