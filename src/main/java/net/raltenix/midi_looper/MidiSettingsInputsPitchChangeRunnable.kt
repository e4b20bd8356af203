/*
 * Notifies the MIDI inputs settings dialog of a pitch setting change; skipped when that dialog is
 * not present.
 */
package net.raltenix.midi_looper

class MidiSettingsInputsPitchChangeRunnable(private val listener: MainActivityMidiProjectUpdateListener) : Runnable {

    override fun run() {
        val fragment = listener.activity.supportFragmentManager.findFragmentByTag("midi_inputs_settings_dialog_fragment") as MidiInputsSettingsDialogFragment?
        fragment?.onMidiSettingsInputsPitchChange()
    }
}
