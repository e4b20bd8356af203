/*
 * Covers the screen with a notice while no MIDI output port is connected, and a tap on it opens
 * the MIDI connections screen. Each onResume sets the tap handler and calls refreshView, which
 * hides the notice as soon as any output port of the activity's connector service reports
 * connected. Below Android M, where android.media.midi does not exist, the notice is always
 * hidden.
 */
package net.raltenix.midi_looper

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import net.raltenix.midi_looper.utils.FragmentsUtils

class NoMidiConnectionFragment : Fragment() {
    companion object {
        const val TAG = "no_midi_connection_fragment"

        fun newInstance(): NoMidiConnectionFragment {
            return NoMidiConnectionFragment()
        }
    }

    private var rootView: View? = null
    private var mainActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_no_midi_connection, container, false)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        initInputs()
    }

    private fun initInputs() {
        rootView?.setOnClickListener { FragmentsUtils.showMidiConnectionsFragment(mainActivity) }
        refreshView()
    }

    fun refreshView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var connected = false
            // With no activity or service the list is empty, so the notice stays visible.
            for (outputPort in mainActivity?.midiConnectorService?.outputPorts.orEmpty()) {
                val isOutputConnected = mainActivity?.midiConnectorService?.isPortConnected(outputPort) ?: false
                if (isOutputConnected) { connected = true }
            }
            // The whole root view is shown or hidden, not a child of it.
            rootView?.visibility = if (connected) View.GONE else View.VISIBLE
        } else {
            hide()
        }
    }

    private fun hide() {
        rootView?.visibility = View.GONE
    }
}
