/*
 * Forwards an integer synth setting change, keyed by a string index, to the reverb screen along
 * with the input id.
 */
package net.raltenix.midi_looper

class FluidSynthSettingsIntChangedRunnable(private val listener: MainActivityMidiProjectUpdateListener, private val index: String, private val value: Int, private val inputId: Int) : Runnable {

    override fun run() {
        val fragment = listener.activity.supportFragmentManager.findFragmentByTag("reverb_fragment") as ReverbFragment?
        fragment?.onFluidSynthSettingsIntChanged(index, value, inputId)
    }
}
