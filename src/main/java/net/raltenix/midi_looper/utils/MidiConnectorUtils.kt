/*
 * Reconnects MIDI ports whose ids are saved in the default shared preferences to a
 * MidiConnectorService. autoConnectMidiPorts reads two "|"-separated id strings, one for inputs
 * and one for outputs, and splits each into ids. Each id is looked up and connected according to
 * the port's own type unless it is already connected. Ids that match no port are skipped without
 * notice.
 */
package net.raltenix.midi_looper.utils

import android.content.Context
import android.media.midi.MidiDeviceInfo
import android.util.Log

import androidx.preference.PreferenceManager

import java.util.StringTokenizer

import net.raltenix.midi_looper.R
import net.raltenix.midiconnector.MidiConnectorService
import net.raltenix.midiconnector.miditools.MidiPortWrapper

object MidiConnectorUtils {
    /**
     * A null id or a port lookup that returns null does nothing. The port's reported type, not the
     * preference key it came from, decides between connectInputPort and connectOutputPort.
     */
    private fun connectPortById(_id: String?, midiConnectorService: MidiConnectorService?) {
        if (_id != null) {
            val port: MidiPortWrapper? = midiConnectorService?.findPortById(_id)
            if (port != null) {
                // Checking isPortConnected first means a port that is already connected is only
                // logged and never connected a second time.
                if (midiConnectorService?.isPortConnected(port) == false) {
                    when (port.type) {
                        // Port types other than input or output are ignored.
                        MidiDeviceInfo.PortInfo.TYPE_INPUT -> midiConnectorService.connectInputPort(port)
                        MidiDeviceInfo.PortInfo.TYPE_OUTPUT -> midiConnectorService.connectOutputPort(port)
                    }
                } else {
                    Log.d("Volcano", "Volcano MainActivityViewModelMidiConnectorUtils::connectPortById() ALREADY CONNECTED id: $_id")
                }
            }
        }
    }

    private fun connectPortsById(_idList: String?, _splitter: String, midiConnectorService: MidiConnectorService?) {
        // StringTokenizer drops empty tokens, so "a||b" yields a and b, and the "" default
        // connects nothing.
        val tokens = StringTokenizer(_idList, _splitter)
        while (tokens.hasMoreTokens()) {
            connectPortById(tokens.nextToken(), midiConnectorService)
        }
    }

    fun autoConnectMidiPorts(context: Context?, midiConnectorService: MidiConnectorService?) {
        // Both id lists come from the same default preferences, and inputs are connected before
        // outputs.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        // INPUTS
        connectPortsById(sharedPreferences.getString(context?.getString(R.string.prefs_midi_ports_input_ids), ""), "|", midiConnectorService)

        // OUTPUTS
        connectPortsById(sharedPreferences.getString(context?.getString(R.string.prefs_midi_ports_output_ids), ""), "|", midiConnectorService)
    }
}
