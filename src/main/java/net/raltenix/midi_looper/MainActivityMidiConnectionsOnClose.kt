package net.raltenix.midi_looper

/**
 * Refreshes the virtual devices of the MIDI connections fragment
 */
class MainActivityMidiConnectionsOnClose(private val activity: MainActivity) : Runnable {
    /**
     * Looked up at run time, so nothing happens when the connections screen is absent.
     */
    override fun run() {
        val fragment =
            activity.supportFragmentManager.findFragmentByTag("midi_connections_fragment") as MidiConnectionsFragment?
        fragment?.refreshVirtualDevices()
    }

}
