/*
 * Works like the integer variant but carries a Double value, forwarding it with its string index
 * and input id to the reverb screen.
 */
package net.raltenix.midi_looper

class FluidSynthSettingsNumChangedRunnable(private val listener: MainActivityMidiProjectUpdateListener, private val index: String, private val value: Double, private val inputId: Int) : Runnable {

    override fun run() {
        val fragment = listener.activity.supportFragmentManager.findFragmentByTag("reverb_fragment") as ReverbFragment?
        fragment?.onFluidSynthSettingsNumChanged(index, value, inputId)
    }
}
