package net.raltenix.midi_looper

import android.util.Log

import net.raltenix.midi_looper.model.MainActivityViewModel
import net.raltenix.midi_project.MidiProject

/**
 * Every callback posts its work through runOnUiThread because it touches the fragment manager and
 * views. That call runs the block at once on the UI thread and queues it from any other thread.
 */
class MainActivityInitViewModel4(private val mainActivity: MainActivity) :
    MainActivityViewModel.OnMidiProjectUpdateListener {
    /**
     * When no fragment has this tag, the lookup gives null and the event is dropped. Added,
     * removed and updated all rebuild the whole SoundFont list, whatever the path.
     */
    override fun onSoundFontAdded(soundfontPath: String) {
        mainActivity.runOnUiThread {
            val fragment: SoundFontsFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    "soundfonts_fragment"
                ) as SoundFontsFragment?
            fragment?.createSoundFontsViews()
        }
    }

    override fun onSoundFontRemoved(soundfontPath: String) {
        mainActivity.runOnUiThread {
            val fragment: SoundFontsFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    "soundfonts_fragment"
                ) as SoundFontsFragment?
            fragment?.createSoundFontsViews()
        }
    }

    override fun onSoundFontUpdated(soundfontPath: String) {
        Log.d("Volcano", "Volcano MainActivity::MidiProject.onSoundFontUpdated() soundfontPath: $soundfontPath")
        mainActivity.runOnUiThread {
            val fragment: SoundFontsFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    "soundfonts_fragment"
                ) as SoundFontsFragment?
            fragment?.createSoundFontsViews()
        }
    }

    override fun onProjectLoaded(midiProject: MidiProject?, filePath: String) {
        Log.d("Volcano", "Volcano MainActivity::MidiProject.onProjectLoaded() filePath: $filePath")
    }

    override fun onChangeChannelProgram(channelIndex: Int, soundfontId: Int, banknum: Int, num: Int) {
        mainActivity.runOnUiThread {
            // One fragment per channel, tagged by index: channel 3 looks up TAG + "_3", so only
            // that channel's fragment is refreshed.
            val tag = ChannelProgramFragment.TAG + "_" + channelIndex
            val fragment: ChannelProgramFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    tag
                ) as ChannelProgramFragment?
            fragment?.refreshItemList()
        }
    }

    override fun onChangeChannelMute(channelIndex: Int, mute: Boolean) {
        mainActivity.runOnUiThread {
            val tag = ChannelControlsFragment.TAG + "_" + channelIndex
            val fragment: ChannelControlsFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    tag
                ) as ChannelControlsFragment?
            fragment?.onMute()
        }
    }

    override fun onChangeTrackMute(trackIndex: Int, mute: Boolean) {
        mainActivity.runOnUiThread {
            // The tag carries no track index, so the one track controls fragment refreshes its
            // mute state itself.
            val fragment: TrackControlsFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    TrackControlsFragment.TAG
                ) as TrackControlsFragment?
            fragment?.onMute()
        }
    }

    override fun onSoloTrackChange(trackIndex: Int) {
        mainActivity.runOnUiThread {
            val fragment: TrackControlsFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    TrackControlsFragment.TAG
                ) as TrackControlsFragment?
            fragment?.onSolo()
        }
    }

    override fun onChangeTrackRecord(trackIndex: Int, record: Boolean) {
        mainActivity.runOnUiThread {
            // The looper and the mixer fragment are looked up separately, so either or both can
            // react when both are added.
            val looperFragment: LooperFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    "looper_fragment"
                ) as LooperFragment?
            if ((looperFragment != null)) {
                looperFragment.refreshLoopsViews()
                looperFragment.refreshControlsViews()
            }
            val mixerFragment: MixerFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    "mixer_fragment"
                ) as MixerFragment?
            if ((mixerFragment != null)) {
                mixerFragment.onTrackRecord(trackIndex)
            }
        }
    }

    override fun onChangeTracksMidiInputChannelNumber(
        trackIndex: Int,
        channelNumber: Int
    ) {
        mainActivity.runOnUiThread {
            val fragment: TrackControlsFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    TrackControlsFragment.TAG
                ) as TrackControlsFragment?
            fragment?.onChannel()
        }
    }

    override fun onChangeChannelCc(
        channelIndex: Int,
        type: Int,
        value: Int,
        inputId: Int
    ) {
        mainActivity.runOnUiThread {
            val tag = ChannelControlsFragment.TAG + "_" + channelIndex
            val fragment: ChannelControlsFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    tag
                ) as ChannelControlsFragment?
            fragment?.onCc(type, value, inputId)
        }
    }

    override fun onFluidSynthSettingsNumChanged(
        index: String?,
        value: Double,
        inputId: Int
    ) {
        mainActivity.runOnUiThread {
        }
    }

    override fun onFluidSynthSettingsIntChanged(index: String?, value: Int, inputId: Int) {
        mainActivity.runOnUiThread {
        }
    }

    override fun onChangeSequencerItemSequenceId(
        itemIndex: Int,
        sequenceId: Int
    ) {
        mainActivity.runOnUiThread {
            // The whole adapter is rebuilt whatever the item index, as with the loop-count change
            // below.
            val fragment: SequencerFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    SequencerFragment.TAG
                ) as SequencerFragment?
            fragment?.setSequencerItemsViewsAdapter()
        }
    }

    override fun onChangeSequencerItemNumberOfLoop(
        itemIndex: Int,
        numberOfLoop: Int
    ) {
        mainActivity.runOnUiThread {
            val fragment: SequencerFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    SequencerFragment.TAG
                ) as SequencerFragment?
            fragment?.setSequencerItemsViewsAdapter()
        }
    }

    override fun onAddNote() {
        mainActivity.runOnUiThread {
            val fragment: DrumPadsFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    DrumPadsFragment.TAG
                ) as DrumPadsFragment?
            if (fragment != null) {
                // The views are rebuilt before the visibility call, and visibility is only updated
                // while the drum pads fragment exists.
                fragment.createDrumPadsViews()
                mainActivity.viewModel!!.onAddNoteViewVisibility()
            }
        }
    }

    override fun onChangeSequenceDivision(
        sequenceIndex: Int,
        division: Int
    ) {
        Log.d(
            "Volcano",
            "Volcano MainActivity::MidiProject.onChangeSequenceDivision() sequenceIndex: sequenceIndex, division: division"
        )
        mainActivity.runOnUiThread {
            // The track fragment is tagged by sequence index, as TrackFragment.TAG + "_2" for
            // sequence 2.
            val fragment: LooperFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    "looper_fragment"
                ) as LooperFragment?
            val trackFragment: TrackFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    TrackFragment.TAG + "_" + sequenceIndex
                ) as TrackFragment?
            if (fragment != null) {
                fragment.refreshLoopsViews()
                fragment.refreshControlsViews()
            } else if (trackFragment != null) {
                trackFragment.refreshContainerView()
            }

        }

    }

    override fun onChangeChordSequenceChord(
        sequenceIndex: Int,
        fillType: Int,
        tick: Int,
        rootNote: Int
    ) {
    }

    override fun onMidiSettingsInputsPitchChange(pitch: Int) {
        mainActivity.runOnUiThread {
        }
    }

    override fun onMidiSettingsInputsChannelMappingChange(channel: Int) {
        mainActivity.runOnUiThread {
        }
    }

    override fun onBpmChange(bpm: Float) {
        mainActivity.runOnUiThread {
        }
    }

    override fun onEditSequenceIndexChange(sequenceIndex: Int) {
        mainActivity.runOnUiThread {
        }
    }

    override fun onClearPattern(patternId: Int, channel: Int) {
        mainActivity.runOnUiThread {
            // Clearing a pattern, its notes or its CCs, and importing a pattern, all rebuild every
            // drum pad view, whatever the pattern, channel or note.
            val fragment: DrumPadsFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    DrumPadsFragment.TAG
                ) as DrumPadsFragment?
            fragment?.createDrumPadsViews()
        }
    }

    override fun onClearPatternNotes(
        patternId: Int,
        channel: Int,
        noteValue: Int
    ) {
        mainActivity.runOnUiThread {
            val fragment: DrumPadsFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    DrumPadsFragment.TAG
                ) as DrumPadsFragment?
            fragment?.createDrumPadsViews()
        }
    }

    override fun onClearPatternCcs(
        patternId: Int,
        channel: Int,
        controllerType: Int
    ) {
        mainActivity.runOnUiThread {
            val fragment: DrumPadsFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    DrumPadsFragment.TAG
                ) as DrumPadsFragment?
            fragment?.createDrumPadsViews()
        }
    }

    override fun onImportPattern(srcPatternId: Int, dstPatternId: Int) {
        mainActivity.runOnUiThread {
            val fragment: DrumPadsFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    DrumPadsFragment.TAG
                ) as DrumPadsFragment?
            fragment?.createDrumPadsViews()
        }
    }

    override fun onEditPatternFillModeChange(editPatternFillMode: Int) {
        mainActivity.runOnUiThread {
            val fragment: LooperFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    "looper_fragment"
                ) as LooperFragment?
            if (fragment != null) {
                fragment.setDrumPadsViewsVisibilityByEditPatternFillType()
            }
        }
    }

    override fun onAddCc() {
        mainActivity.runOnUiThread {
            val fragment: DrumPadsFragment? =
                mainActivity.supportFragmentManager.findFragmentByTag(
                    DrumPadsFragment.TAG
                ) as DrumPadsFragment?
            if (fragment != null) {
                fragment.createDrumPadsViews()
                // As with notes, CC visibility is only updated after the views are rebuilt and
                // while the fragment exists.
                mainActivity.viewModel!!.onAddCcViewVisibility()
            }
        }
    }


}
