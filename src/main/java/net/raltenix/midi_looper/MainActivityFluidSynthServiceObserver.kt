/*
 * Mirrors each emitted FluidSynthService into MainActivity and, once one is present, has the
 * ChannelProgramFragment refresh its item list on the UI thread.
 */
package net.raltenix.midi_looper

import androidx.lifecycle.Observer

import net.raltenix.fluidsynth.FluidSynthService

internal class MainActivityFluidSynthServiceObserver(private val mainActivity: MainActivity) :
    Observer<FluidSynthService?> {
    override fun onChanged(t: FluidSynthService?) {
        mainActivity.fluidSynthService = t
        // The flag comes from the field just assigned, so a null emission clears both and skips
        // the refresh, leaving the fragment's list as it was.
        mainActivity.fluidSynthServiceBound = mainActivity.fluidSynthService != null
        if (mainActivity.fluidSynthServiceBound) {
            mainActivity.runOnUiThread {
                val fragment: ChannelProgramFragment? =
                    mainActivity.supportFragmentManager.findFragmentByTag(
                        ChannelProgramFragment.TAG
                    ) as ChannelProgramFragment?
                fragment?.refreshItemList()
            }
        }
    }
}
