/*
 * Fans out the view model's playback callbacks to whichever fragments and debug text views are
 * currently present in MainActivity. Every callback posts its work through runOnUiThread and looks
 * each fragment up by tag only when that work runs, so a fragment that is not attached is skipped
 * by the null check. Several callbacks ignore their argument, and the target either re-reads state
 * from the view model or just refreshes itself. The sequencer item index and the MIDI event data
 * are passed straight through.
 */
package net.raltenix.midi_looper

import android.widget.TextView

import net.raltenix.midi_looper.model.MainActivityViewModel

class MainActivityPlaybackListener(private val mainActivity: MainActivity) :
    MainActivityViewModel.OnPlaybackListener {
    /**
     * The playingType argument is not used. The label is read back from viewModel when the
     * runnable runs, and a null viewModel makes the template print "PlayType: null".
     */
    override fun onPlayingTypeChanged(playingType: Int) {
        mainActivity.runOnUiThread {
            val debugLinePlayingTypeTV =
                mainActivity.findViewById<TextView>(R.id.mainActivityDebugLinePlayingType)
            // findViewById returns null when the current layout has no such debug line, and then
            // only this label update is dropped.
            if (debugLinePlayingTypeTV == null) {
                return@runOnUiThread
            }
            debugLinePlayingTypeTV.text = "PlayType: ${mainActivity.viewModel?.getPlayingType()}"
        }
    }

    /**
     * The perform and looper fragments are each notified on their own, and the index itself is
     * forwarded to neither.
     */
    override fun onNextPlayingSequenceIndexChanged(nextPlayingSequenceIndex: Int) {
        mainActivity.runOnUiThread {
            val performFragment: PerformFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    "perform_fragment"
                ) as PerformFragment?
            performFragment?.refreshPlayingInfo()
            val looperFragment: LooperFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    "looper_fragment"
                ) as LooperFragment?
            looperFragment?.onNextPlayingSequenceIndexChanged()
        }
    }

    /**
     * PerformFragment is refreshed first, so the early return for a missing debug label can never
     * block that refresh.
     */
    override fun onPlayingSequenceIndexChanged(playingSequenceIndex: Int) {
        mainActivity.runOnUiThread {
            val performFragment: PerformFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    "perform_fragment"
                ) as PerformFragment?
            performFragment?.refreshPlayingInfo()
            val debugLineSequenceTV =
                mainActivity.findViewById<TextView>(R.id.mainActivityDebugLinePlayingSequence)
            if (debugLineSequenceTV == null) {
                return@runOnUiThread
            }
            // For example, an index of 3 in the view model renders as "PlaySeq i:3".
            debugLineSequenceTV.text = "PlaySeq i:${mainActivity.viewModel?.getPlayingSequenceIndex()}"
        }
    }

    /**
     * Of the index callbacks, only this one forwards its argument, passing it unchanged to
     * SequencerFragment.
     */
    override fun onPlayingSequencerItemIndexChanged(playingSequencerItemIndex: Int) {
        mainActivity.runOnUiThread {
            val fragment: SequencerFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    SequencerFragment.TAG
                ) as SequencerFragment?
            if (fragment == null) {
                return@runOnUiThread
            }
            fragment.setPlayingSequencerItemIndex(playingSequencerItemIndex)
        }
    }

    /**
     * The enable flag is dropped, so DrumPadsFragment is only told that the record state changed.
     */
    override fun onRecordChange(enable: Boolean) {
        mainActivity.runOnUiThread {
            val fragment: DrumPadsFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    DrumPadsFragment.TAG
                ) as DrumPadsFragment?
            fragment?.onRecordChange()
        }
    }

    /**
     * Drum pads are notified before the looper, and enable is passed to neither.
     */
    override fun onMetronomeChange(enable: Boolean) {
        mainActivity.runOnUiThread {
            // Notify DrumPadsFragment
            val drumPadsFragment: DrumPadsFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    DrumPadsFragment.TAG
                ) as DrumPadsFragment?
            drumPadsFragment?.onMetronomeChange()

            // Make changes to LooperFragment
            val looperFragment: LooperFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    "looper_fragment"
                ) as LooperFragment?
            looperFragment?.onMetronomeChange()
        }
    }

    /**
     * Each event goes with the same data, offset, count and timestamp to the percussion mixer,
     * drum pads, piano and mixer fragments, in that order, whichever of them are attached.
     */
    override fun onSend(trackIndex: Int, data: ByteArray, offset: Int, count: Int, timestamp: Long) {
        mainActivity.runOnUiThread {
            // Send MIDI event to Percussion Mixer Fragment
            val percussionMixerFragment: MixerPercussionFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    "mixer_percussion_fragment"
                ) as MixerPercussionFragment?
            percussionMixerFragment?.onSendMidiEvent(data, offset, count, timestamp)

            // Send MIDI event to Percussion Pads Fragment
            val drumPadsFragment: DrumPadsFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    DrumPadsFragment.TAG
                ) as DrumPadsFragment?
            drumPadsFragment?.onSendMidiEvent(data, offset, count, timestamp)

            // Send MIDI event to Piano Fragment
            val pianoFragment: PianoFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    PianoFragment.TAG
                ) as PianoFragment?
            pianoFragment?.onSendMidiEvent(data, offset, count, timestamp)

            // Send MIDI event to Mixer Fragment
            val mixerFragment: MixerFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    "mixer_fragment"
                ) as MixerFragment?
            mixerFragment?.onSendMidiEvent(data, offset, count, timestamp)

            // Send MIDI event to Looper Fragment for the track
            if (trackIndex >= 0) {
                // Only the looper takes a track index. A negative trackIndex such as -1 skips it,
                // while the other four fragments still receive the event.
                val looperFragment: LooperFragment? =
                    mainActivity.supportFragmentManager.findFragmentByTag(
                        "looper_fragment"
                    ) as LooperFragment?
                looperFragment?.onSendMidiEvent(trackIndex, data, offset, count, timestamp)
            }
        }
    }
}
