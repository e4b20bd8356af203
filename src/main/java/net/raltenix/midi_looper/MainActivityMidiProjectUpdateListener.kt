/*
 * Relays project change events from the view model to whichever fragments are showing. SoundFont
 * events rebuild the list in SoundFontsFragment directly; most other events build a runnable
 * holding this listener and some of the event's values, then post it. Which values each runnable
 * receives is chosen here and differs from event to event, so a value a runnable needs has to be
 * added at its call here. onProjectLoaded only logs, and the chord-sequence event posts nothing.
 */
package net.raltenix.midi_looper

import android.util.Log

import net.raltenix.midi_looper.model.MainActivityViewModel
import net.raltenix.midi_project.MidiProject

/**
 * Every callback posts its work through runOnUiThread because it touches the fragment manager and
 * views. That call runs the block at once on the UI thread and queues it from any other thread.
 */
class MainActivityMidiProjectUpdateListener(val activity: MainActivity) :
    MainActivityViewModel.OnMidiProjectUpdateListener {
    /**
     * When no fragment has this tag, the lookup gives null and the event is dropped. Added,
     * removed and updated all rebuild the whole SoundFont list, whatever the path.
     */
    override fun onSoundFontAdded(soundfontPath: String?) {
        // The lookup runs inside the block, so it finds the fragments present when the block runs,
        // not when the event fired.
        activity.runOnUiThread {
            val fragment: SoundFontsFragment? =
                activity.supportFragmentManager.findFragmentByTag(
                    "soundfonts_fragment"
                ) as SoundFontsFragment?
            fragment?.createSoundFontsViews()
        }
    }

    /**
     * The removed path is not used; the rebuild is the same as for an added one.
     */
    override fun onSoundFontRemoved(soundfontPath: String?) {
        activity.runOnUiThread {
            val fragment: SoundFontsFragment? =
                activity.supportFragmentManager.findFragmentByTag(
                    "soundfonts_fragment"
                ) as SoundFontsFragment?
            fragment?.createSoundFontsViews()
        }
    }

    override fun onSoundFontUpdated(soundfontPath: String?) {
        // The log is written on the calling thread, before the rebuild is posted.
        Log.d("Volcano", "Volcano MainActivity::MidiProject.onSoundFontUpdated() soundfontPath: $soundfontPath")
        activity.runOnUiThread {
            val fragment: SoundFontsFragment? =
                activity.supportFragmentManager.findFragmentByTag(
                    "soundfonts_fragment"
                ) as SoundFontsFragment?
            fragment?.createSoundFontsViews()
        }
    }

    /**
     * No UI work is queued here, and the loaded project is not passed on.
     */
    override fun onProjectLoaded(midiProject: MidiProject?, filePath: String?) {
        Log.d("Volcano", "Volcano MainActivity::MidiProject.onProjectLoaded() filePath: $filePath")
    }

    override fun onChangeChannelProgram(channelIndex: Int, soundfontId: Int, banknum: Int, num: Int) {
        // Only the channel index goes to the runnable; the SoundFont id, bank and program number
        // do not.
        activity.runOnUiThread(ChangeChannelProgramRunnable(this, channelIndex))
    }

    override fun onChangeChannelMute(channelIndex: Int, mute: Boolean) {
        // Unlike the track mute event below, the mute flag is passed along with the index.
        activity.runOnUiThread(ChangeChannelMuteRunnable(this, channelIndex, mute))
    }

    override fun onChangeTrackMute(trackIndex: Int, mute: Boolean) {
        // The mute flag is not passed, only the track index.
        activity.runOnUiThread(ChangeTrackMuteRunnable(this, trackIndex))
    }

    override fun onSoloTrackChange(trackIndex: Int) {
        activity.runOnUiThread(SoloTrackChangeRunnable(this))
    }

    override fun onChangeTrackRecord(trackIndex: Int, record: Boolean) {
        activity.runOnUiThread(ChangeTrackRecordRunnable(this, trackIndex))
    }

    override fun onChangeTracksMidiInputChannelNumber(
        trackIndex: Int,
        channelNumber: Int
    ) {
        // The channel number is dropped; only the track index is passed.
        activity.runOnUiThread(ChangeTracksMidiInputChannelNumberRunnable(this, trackIndex))
    }

    override fun onChangeChannelCc(
        channelIndex: Int,
        type: Int,
        value: Int,
        inputId: Int
    ) {
        // The runnable's arguments run type, inputId, value, while this method receives type,
        // value, inputId; all three are Int, so a swap would still compile.
        activity.runOnUiThread(ChangeChannelCcRunnable(this, channelIndex, type, inputId, value))
    }

    override fun onFluidSynthSettingsNumChanged(
        index: String,
        value: Double,
        inputId: Int
    ) {
        // The setting is named by a string; value and inputId pass in the order received.
        activity.runOnUiThread(FluidSynthSettingsNumChangedRunnable(this, index, value, inputId))
    }

    override fun onFluidSynthSettingsIntChanged(index: String, value: Int, inputId: Int) {
        activity.runOnUiThread(FluidSynthSettingsIntChangedRunnable(this, index, value, inputId))
    }

    override fun onChangeSequencerItemSequenceId(
        itemIndex: Int,
        sequenceId: Int
    ) {
        // Neither the item index nor the sequence id is passed.
        activity.runOnUiThread(ChangeSequencerItemSequenceIdRunnable(this))
    }

    override fun onChangeSequencerItemNumberOfLoop(
        itemIndex: Int,
        numberOfLoop: Int
    ) {
        activity.runOnUiThread(ChangeSequencerItemNumberOfLoopRunnable(this))
    }

    override fun onAddNote() {
        activity.runOnUiThread(AddNoteRunnable(this))
    }

    override fun onChangeSequenceDivision(
        sequenceIndex: Int,
        division: Int
    ) {
        Log.d(
            "Volcano",
            "Volcano MainActivity::MidiProject.onChangeSequenceDivision() sequenceIndex: $sequenceIndex, division: $division"
        )
        // The division is logged, but only the sequence index is passed.
        activity.runOnUiThread(ChangeSequenceDivisionRunnable(this, sequenceIndex))
    }

    override fun onChangeChordSequenceChord(
        sequenceIndex: Int,
        fillType: Int,
        tick: Int,
        rootNote: Int
    ) {
    }

    override fun onMidiSettingsInputsPitchChange(pitch: Int) {
        activity.runOnUiThread(MidiSettingsInputsPitchChangeRunnable(this))
    }

    override fun onMidiSettingsInputsChannelMappingChange(channel: Int) {
        activity.runOnUiThread(MidiSettingsInputsChannelMappingChangeRunnable(this))
    }

    override fun onBpmChange(bpm: Float) {
        activity.runOnUiThread(BpmChangeRunnable(this, bpm))
    }

    override fun onEditSequenceIndexChange(sequenceIndex: Int) {
        // The new index travels with the runnable.
        activity.runOnUiThread(EditSequenceIndexChangeRunnable(this, sequenceIndex))
    }

    override fun onClearPattern(patternId: Int, channel: Int) {
        activity.runOnUiThread(ClearPatternRunnable(this))
    }

    override fun onClearPatternNotes(
        patternId: Int,
        channel: Int,
        noteValue: Int
    ) {
        // Only the note value is passed; the pattern id and channel are dropped.
        activity.runOnUiThread(ClearPatternNotesRunnable(this, noteValue))
    }

    override fun onClearPatternCcs(
        patternId: Int,
        channel: Int,
        controllerType: Int
    ) {
        activity.runOnUiThread(ClearPatternCcsRunnable(this))
    }

    override fun onImportPattern(srcPatternId: Int, dstPatternId: Int) {
        activity.runOnUiThread(ImportPatternRunnable(this))
    }

    override fun onEditPatternFillModeChange(editPatternFillMode: Int) {
        activity.runOnUiThread(EditPatternFillModeChangeRunnable(this))
    }

    override fun onAddCc() {
        activity.runOnUiThread(AddCcRunnable(this))
    }


}
