/*
 * Stores each MidiConnectorService emission on MainActivity, null included, then on the UI thread
 * asks the NoMidiConnectionFragment found under its tag, if present, to refresh its view.
 */
package net.raltenix.midi_looper

import android.util.Log

import androidx.lifecycle.Observer

import net.raltenix.midiconnector.MidiConnectorService

internal class MainActivityMidiConnectorObserver(private val mainActivity: MainActivity) :
    Observer<MidiConnectorService?> {
    override fun onChanged(t: MidiConnectorService?) {
        Log.d("Volcano", "Volcano MainActivity::midiConnectorLiveData::observe() MidiConnectorService")
        mainActivity.midiConnectorService = t
        // Unlike the FluidSynth observer, this refresh also runs when the emitted value is null.
        mainActivity.runOnUiThread {
            val fragment: NoMidiConnectionFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    "no_midi_connection_fragment"
                ) as NoMidiConnectionFragment?
            fragment?.refreshView()
        }
    }
}
