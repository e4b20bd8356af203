/*
 * Notifies the looper screen that the MIDI inputs' channel mapping changed; skipped when no looper
 * fragment exists.
 */
package net.raltenix.midi_looper

class MidiSettingsInputsChannelMappingChangeRunnable(private val listener: MainActivityMidiProjectUpdateListener) : Runnable {

    override fun run() {
        val fragment = listener.activity.supportFragmentManager.findFragmentByTag("looper_fragment") as LooperFragment?
        fragment?.onMidiSettingsInputsChannelMappingChange()
    }
}
