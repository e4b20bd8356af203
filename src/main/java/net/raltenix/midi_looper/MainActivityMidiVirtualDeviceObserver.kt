/*
 * Watches the virtual device service LiveData. Each emitted value, null included, is logged and
 * stored on the activity. Then the MIDI connections screen, if attached, reloads its input and
 * output lists on the main thread.
 */
package net.raltenix.midi_looper

import android.util.Log

import androidx.lifecycle.Observer

import net.raltenix.midi_looper.synth.MidiVirtualDeviceService

class MainActivityMidiVirtualDeviceObserver(private val activity: MainActivity) : Observer<MidiVirtualDeviceService?> {
    override fun onChanged(service: MidiVirtualDeviceService?) {
        Log.d(
                "Volcano",
                "Volcano MainActivity::midiVirtualDeviceServiceLiveData::observe() MidiVirtualDeviceService"
        )
        activity.midiVirtualDeviceService = service
        activity.runOnUiThread {
            val fragment =
                activity.supportFragmentManager.findFragmentByTag("midi_connections_fragment") as MidiConnectionsFragment?
            fragment?.refreshInputsDevices()
            fragment?.refreshOutputDevices()
        }
    }
}
