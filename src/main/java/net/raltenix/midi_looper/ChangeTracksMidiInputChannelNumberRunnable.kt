/*
 * Passes the index of a track whose MIDI input channel number changed to the track settings
 * screen, if it is present.
 */
package net.raltenix.midi_looper

class ChangeTracksMidiInputChannelNumberRunnable(private val listener: MainActivityMidiProjectUpdateListener, private val trackIndex: Int) : Runnable {

    override fun run() {
        val trackSettingsFragment = listener.activity.supportFragmentManager.findFragmentByTag("track_settings_fragment") as TrackSettingsFragment?
        trackSettingsFragment?.onChangeTracksMidiInputChannelNumber(trackIndex)
    }
}
