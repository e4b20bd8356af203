/*
 * Holds a whole project's state: channels, tracks, sequences, patterns, sequencer items,
 * soundfonts, and MIDI and synth settings. It is also where edits are applied and then reported to
 * an OnUpdateListener. Tracks and patterns meet through per-sequence track-pattern links: each
 * sequence maps a track id to a pattern id. So adding a track creates a pattern in every sequence,
 * adding a sequence creates one per track, and deleting a track removes its patterns. Ids come
 * from last*Id counters that only grow, while most public methods take list positions and
 * translate them into ids. The listener is transient, so after deserialization setListener and
 * checkVersion must run before the mutators are used.
 */
package net.raltenix.midi_project;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Every non-transient field below is serialized with the project, including the whole channel,
 * track, sequence and pattern graph.
 */
public class MidiProject implements Serializable {
    int version = 0;
    /**
     * Copied into every pattern and sequence that addTrack and the constructor create.
     * setResolution only accepts positive values and does not touch existing patterns.
     */
    int resolution = 96;
    /**
     * Copied into newly created patterns and sequences. setBpm rejects values that are not
     * positive and leaves existing sequences and patterns at their own bpm.
     */
    float bpm = 90.0f;
    /**
     * Kept in 0..127 by setScaleRootNote.
     */
    int scaleRootNote = 0;
    /**
     * Returned directly by getScaleIntervals, so callers edit this list in place.
     */
    ArrayList<Integer> scaleIntervals = new ArrayList<>();
    /**
     * The constructor adds channel numbers 0..15 in order, so a channel's list position equals its
     * number. getChannelByTrackId relies on this when it uses a track's channel number as an
     * index.
     */
    ArrayList<MidiProjectChannel> channels = new ArrayList<>();
    /**
     * Incremented before each use, so channel ids start at 1.
     */
    int lastChannelId = 0;
    ArrayList<MidiProjectTrack> tracks = new ArrayList<>();
    /**
     * Never decremented when a track is deleted, so a track id is not reused within the project.
     */
    int lastTrackId = 0;
    /**
     * A value of -1 means no track is soloed, both by default and after toggleSoloTrackIndex turns
     * the current solo off.
     */
    int soloTrackIndex = -1;
    /**
     * A cached answer to whether any track has record set. Only refreshHasTrackRecording
     * recomputes it, so changing a track through getTracks() directly leaves it stale.
     */
    boolean hasTrackRecording = false;
    /**
     * List position is what the index-based methods use; sequence ids stay fixed when moveSequence
     * reorders the list.
     */
    ArrayList<MidiProjectSequence> sequences = new ArrayList<>();
    int lastSequenceId = 0;
    /**
     * A flat list holding the patterns of all sequences. Sequences reach their patterns only
     * through the pattern ids stored in their track-pattern links.
     */
    ArrayList<MidiProjectPattern> patterns = new ArrayList<>();
    int lastPatternId = 0;
    /**
     * Defaults to 0, a value no sequence created here receives because sequence ids start at 1.
     */
    int performModeIntroSequenceId = 0;
    /**
     * A position in sequences, range-checked only by setEditSequenceIndex. moveSequence leaves it
     * unchanged, so after a move it refers to whichever sequence now sits at that position.
     */
    private int editSequenceIndex = 0;
    /**
     * A position in tracks. deleteTrack does not adjust it, and getEditTrack returns null once it
     * no longer falls inside the list.
     */
    private int editTrackIndex = 0;
    private boolean quantize = true;
    /**
     * Receives one item per sequence from addSequence and duplicateSequence; items are looked up
     * by position.
     */
    MidiProjectSequencer sequencer;
    private MidiProjectMidiInputsMapping midiInputsMapping;
    private MidiProjectMidiSettings midiSettings;
    private MidiProjectRecordSettings recordSettings;
    /**
     * The constructor leaves this null and only checkVersion creates it, so
     * setFluidSynthSettingsInt and setFluidSynthSettingsNum need checkVersion to have run first.
     */
    private MidiProjectFluidSynthSettings fluidSynthSettings;
    /**
     * Starts with a single entry whose path is null; getSoundfontIndex(null) finds that entry.
     */
    private List<MidiProjectSoundFont> soundfonts;
    private ArrayList<MidiProjectDrum> drums;
    private MidiProjectDrumPadsMap drumPadsMap;
    /**
     * Transient, so it is null after deserialization. Several mutators call it without a null
     * check, which means setListener must come first.
     */
    transient OnUpdateListener listener = null;
    /**
     * The record layer handed to the pattern for every note and CC added through addNote and
     * addCc.
     */
    int recordNotesLayer = 1;
    /**
     * Raised to recordNotesLayer whenever a pattern reports that an add succeeded.
     * clearRecordLayers and mergeRecordLayers reset it.
     */
    int highestRecordNotesLayer = 0;
    List<Integer> list;
    List<Integer> listFifth;

    /**
     * Each callback fires after the project has already been changed, so an implementation can
     * read the new state back from the project.
     */
    public interface OnUpdateListener {
        void onBpmChange(float newBpm);
        void onAddNote();
        void onAddCc();
        void onSoloTrackChange(int trackIndex);
        void onChangeTracksMidiInputChannelNumber(int index, int newMidiChannelNumber);
        void onChangeTrackRecord(int index, boolean record);
        void onChangeTrackMute(int index, boolean mute);
        void onChangeChannelProgram(int index, int soundfontIndex, int banknum, int program);
        void onChangeChannelMute(int index, boolean mute);
        void onChangeChannelCc(int channelIndex, int cc, int value, int inputId);
        void onFluidSynthSettingsNumChanged(String key, double value, int inputId);
        void onFluidSynthSettingsIntChanged(String key, int value, int inputId);
        void onMidiSettingsInputsChannelMappingChange(int value);
        void onMidiSettingsInputsPitchChange(int value);
        void onChangeSequencerItemNumberOfLoop(int index, int newNumberOfLoop);
        void onChangeSequencerItemSequenceId(int index, int newSequenceId);
        void onChangeChordSequenceChord(int sequenceIndex, int type, int tick, int newRoot);
        void onChangeSequenceDivision(int currentSequenceIndex, int newDivision);
        void onSoundFontUpdated(String path);
        void onSoundFontAdded(String path);
        void onSoundFontRemoved(String path);
        void onEditSequenceIndexChange(int newEditSequenceIndex);
        void onEditPatternFillModeChange(int newEditPatternFillMode);
        void onClearPattern(int patternId, int channel);
        void onClearPatternNotes(int patternId, int channel, int note);
        void onClearPatternCcs(int patternId, int channel, int cc);
        void onImportPattern(int srcPatternId, int dstPatternId);
    }

    /**
     * Order matters here. addTrack runs while sequences is still empty, so it creates no pattern.
     * addSequence then creates the pattern for that track. The result is 16 channels with ids
     * 1..16, track 1 on channel 9, sequence 1 linking track 1 to pattern 1, and one sequencer
     * item.
     */
    public MidiProject() {
        midiInputsMapping = new MidiProjectMidiInputsMapping();
        midiSettings = new MidiProjectMidiSettings();
        recordSettings = new MidiProjectRecordSettings();
        sequencer = new MidiProjectSequencer();
        soundfonts = new ArrayList<>();
        // A default soundfont entry with no path, so soundfont index 0 always exists in a fresh
        // project.
        soundfonts.add(new MidiProjectSoundFont(null));
        drums = new ArrayList<>();
        // Pads the list to 128 drums so that every index from 0 to 127 resolves in getDrum.
        while (drums.size() < 128)
            drums.add(new MidiProjectDrum(1.0f));
        drumPadsMap = new MidiProjectDrumPadsMap(100);
        int channelIndex;
        list = new ArrayList<>();
        listFifth = new ArrayList<>();
        list.add(36);
        list.add(38);
        listFifth.add(38);

        // channel 9 is the drum channel
        for (channelIndex = 0; channelIndex < 16; channelIndex++) {
            addChannel(channelIndex, "", 0, channelIndex == 9 ? MidiProjectChannel.TYPE_DRUMS : MidiProjectChannel.TYPE_NOTES);
        }
        // Channel 9, the drum channel, becomes the first track, which
        // autoFillBassPatternFromDrumPattern expects at track index 0.
        addTrack(9, "");
        // Arguments are 4/4 time, one bar, division 16 and a loop count of 1 for the sequencer
        // item.
        addSequence("", resolution, bpm, 4, 4, 1, 16, 1);
    }

    /**
     * Fills in any field a deserialized project holds as null and repairs per-object data in
     * sequences, patterns and sequencer items. Each step only acts when something is missing or
     * invalid, so calling it again changes nothing.
     */
    public void checkVersion()
    {
        if (midiInputsMapping == null) midiInputsMapping = new MidiProjectMidiInputsMapping();
        if (midiSettings == null) midiSettings = new MidiProjectMidiSettings();
        if (recordSettings == null) recordSettings = new MidiProjectRecordSettings();
        // This is the only place fluidSynthSettings is created.
        if (fluidSynthSettings == null) fluidSynthSettings = new MidiProjectFluidSynthSettings();
        if (soundfonts == null) soundfonts = new ArrayList<>();
        // Restores the single default entry when removeSoundfont has emptied the list or the saved
        // list was empty.
        if (soundfonts.size() == 0) {
            soundfonts.add(new MidiProjectSoundFont(null));
        }
        if (drums == null) drums = new ArrayList<>();
        // Pads the list to 128 entries but never shortens a longer list.
        while (drums.size() < 128)
            drums.add(new MidiProjectDrum(1.0f));

        for (MidiProjectSequence sequence : sequences) {
            // A zoom of zero or below is replaced with 1.0.
            if (sequence.getGridEditorZoom() <= 0) {
                sequence.setGridEditorZoom(1.0f);
            }
        }

        for (MidiProjectPattern pattern : patterns) {
            for (MidiProjectTick tick : pattern.getTicks()) {
                // A tick whose CC collection was saved as null gets an empty one through clearCcs.
                if (tick.getCcs() == null)
                    tick.clearCcs();
            }
        }

        // Sequencer items saved without fill break or fill end numbers get them initialised.
        for (MidiProjectSequencerItem item : sequencer.getItems()) {
            if (item.getFillBreakNumbers() == null)
                item.initFillBreakNumbers();
            if (item.getFillEndNumbers() == null)
                item.initFillEndNumbers();
        }

        if (drumPadsMap == null) drumPadsMap = new MidiProjectDrumPadsMap(100);
    }

    /**
     * An out-of-range index falls back to entry 0; for example getDrum(200) and getDrum(-1) both
     * return drums.get(0). This relies on the list not being empty.
     */
    public MidiProjectDrum getDrum(int index) {
        if (index >= 0 && index < drums.size())
            return drums.get(index);
        return drums.get(0);
    }

    public MidiProjectDrumPadsMap getDrumPadsMap() {
        return drumPadsMap;
    }

    ArrayList<MidiProjectDrum> getDrums() {
        return drums;
    }

    public MidiProjectMidiInputsMapping getMidiInputsMapping() {
        return midiInputsMapping;
    }

    public void setMidiInputsMapping(MidiProjectMidiInputsMapping midiInputsMapping) {
        this.midiInputsMapping = midiInputsMapping;
    }

    public void setListener(OnUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Values outside 0..127 are ignored silently, with no callback.
     */
    public void setScaleRootNote(int scaleRootNote) {
        if (scaleRootNote >= 0 && scaleRootNote < 128) {
            this.scaleRootNote = scaleRootNote;
        }
    }

    public int getScaleRootNote() {
        return scaleRootNote;
    }

    public boolean hasTrackRecording() {
        return hasTrackRecording;
    }

    public MidiProjectMidiSettings getMidiSettings() {
        return midiSettings;
    }

    /**
     * The listener receives the value read back from midiSettings rather than the argument.
     */
    public void setMidiInputsChannelMapping(int midiInputsChannelMapping) {
        midiSettings.setMidiInputsChannelMapping(midiInputsChannelMapping);
        listener.onMidiSettingsInputsChannelMappingChange(midiSettings.getMidiInputsChannelMapping());
    }

    /**
     * As with the channel mapping, the listener gets the pitch read back from midiSettings.
     */
    public void setMidiInputsPitch(int pitch) {
        midiSettings.setMidiInputsPitch(pitch);
        listener.onMidiSettingsInputsPitchChange(midiSettings.getMidiInputsPitch());
    }

    /**
     * An empty list gets the path as a new entry, whatever the index. Otherwise only an existing
     * index is updated, and an index at or past the end does nothing and fires no callback.
     */
    @Deprecated
    public void setSoundfontPath(String path, int index) {
        if (soundfonts == null) {
            soundfonts = new ArrayList<>();
        }
        if (soundfonts.size() == 0) {
            soundfonts.add(new MidiProjectSoundFont(path));
            if (listener != null)
                listener.onSoundFontAdded(path);
        } else if (soundfonts.size() > index) {
            soundfonts.get(index).setPath(path);
            if (listener != null)
                listener.onSoundFontUpdated(path);
        }
    }

    /**
     * A path already present, null included, is rejected: the method returns false and fires no
     * callback.
     */
    public boolean addSoundfontPath(String path) {
        if (getSoundfontIndex(path) < 0) {
            soundfonts.add(new MidiProjectSoundFont(path));
            if (listener != null)
                listener.onSoundFontAdded(path);
            return true;
        }
        return false;
    }

    /**
     * The path is read before removal so that the callback can report it. Removing the last entry
     * leaves the list empty until checkVersion restores a default.
     */
    public void removeSoundfont(int index) {
        if (index < 0 || index >= soundfonts.size())
            return;
        MidiProjectSoundFont soundfont = soundfonts.get(index);
        soundfonts.remove(index);
        if (listener != null)
            listener.onSoundFontRemoved(soundfont.getPath());
    }

    public List<MidiProjectSoundFont> getSoundFonts() {return soundfonts;}

    public int getSoundFontsCount() {
        return soundfonts.size();
    }

    public MidiProjectSoundFont getSoundfont(int index) {
        if (soundfonts == null || soundfonts.size() <= index)
            return null;
        return soundfonts.get(index);
    }

    public String getSoundfontPath(int index) {
        if (soundfonts == null || soundfonts.size() <= index)
            return null;
        return soundfonts.get(index).getPath();
    }

    /**
     * Returns the first matching position or -1. A null path matches an entry whose path is null,
     * and a non-null path is compared with equals.
     */
    public int getSoundfontIndex(String path) {
        for (int i = 0; i < soundfonts.size(); i++) {
            String searchPath = soundfonts.get(i).getPath();
            if (searchPath == null && path == null)
                return i;
            if (searchPath != null && searchPath.equals(path))
                return i;
        }
        return -1;
    }

    /**
     * inputId is not stored; it is only passed through to the listener.
     */
    public void setFluidSynthSettingsInt(String key, int value, int inputId) {
        fluidSynthSettings.setInt(key, value);
        if (listener != null)
            listener.onFluidSynthSettingsIntChanged(key, value, inputId);
    }

    public void setFluidSynthSettingsNum(String key, double value, int inputId) {
        fluidSynthSettings.setNum(key, value);
        if (listener != null)
            listener.onFluidSynthSettingsNumChanged(key, value, inputId);
    }

    public MidiProjectFluidSynthSettings getFluidSynthSettings() {
        return fluidSynthSettings;
    }

    /**
     * Toggling the current solo index clears the solo, while any other index replaces it. For
     * example, with solo 2, toggle(2) gives -1 and toggle(3) gives 3.
     */
    public void toggleSoloTrackIndex(int soloTrackIndex) {
        if (soloTrackIndex == this.soloTrackIndex)
            this.soloTrackIndex = -1;
        else
            this.soloTrackIndex = soloTrackIndex;
        listener.onSoloTrackChange(this.soloTrackIndex);
    }

    /**
     * No range check is made, so any value, including -1, is stored and reported.
     */
    public void setSoloTrackIndex(int soloTrackIndex) {
        this.soloTrackIndex = soloTrackIndex;
        listener.onSoloTrackChange(this.soloTrackIndex);
    }

    public int getSoloTrackIndex() {
        return soloTrackIndex;
    }

    public void setPerformModeIntroSequenceId(int performModeIntroSequenceId) {
        this.performModeIntroSequenceId = performModeIntroSequenceId;
    }

    public int getPerformModeIntroSequenceId() {
        return performModeIntroSequenceId;
    }

    /**
     * Values that are not positive are ignored without a callback.
     */
    public void setBpm(float bpm) {
        if (bpm > 0.0f) {
            this.bpm = bpm;
            listener.onBpmChange(this.bpm);
        }
    }

    public void setResolution(int resolution) {
        if (resolution > 0)
            this.resolution = resolution;
    }

    public float getBpm() {
        return bpm;
    }

    public MidiProjectRecordSettings getRecordSettings() {
        return recordSettings;
    }

    /**
     * An out-of-range index is ignored and no callback fires.
     */
    public void setEditSequenceIndex(int editSequenceIndex) {
        if (editSequenceIndex >= 0 && editSequenceIndex < sequences.size()) {
            this.editSequenceIndex = editSequenceIndex;
            listener.onEditSequenceIndexChange(this.editSequenceIndex);
        }
    }

    public int getEditSequenceIndex() {
        return editSequenceIndex;
    }

    /**
     * Calls sequences.get directly, so unlike getSequence it throws IndexOutOfBoundsException
     * instead of returning null for a bad index.
     */
    public MidiProjectSequence getEditSequence() { return sequences.get(editSequenceIndex); }

    /**
     * Unlike setEditSequenceIndex, this fires no listener callback.
     */
    public void setEditTrackIndex(int editTrackIndex) {
        if (editTrackIndex >= 0 && editTrackIndex < tracks.size())
            this.editTrackIndex = editTrackIndex;
    }

    public int getEditTrackIndex() {
        return editTrackIndex;
    }

    public MidiProjectTrack getEditTrack() {
        return getTrack(editTrackIndex);
    }

    /**
     * Goes from the edit track to its channel, using the track's channel number as the index into
     * channels.
     */
    public MidiProjectChannel getEditChannel() {
        MidiProjectTrack editTrack = getEditTrack();
        if (editTrack != null)
            return getChannelByTrackId(editTrack.getId());
        return null;
    }

    /**
     * Unlike getEditChannel, this assumes getEditTrack returns a track.
     */
    public int getEditChannelNumber() {
        return getEditTrack().getChannelNumber();
    }

    public ArrayList<Integer> getScaleIntervals() {
        return scaleIntervals;
    }

    public int getResolution() {
        return resolution;
    }

    public void setQuantize(boolean quantize) {
        this.quantize = quantize;
    }

    public boolean getQuantize() {
        return quantize;
    }

    public MidiProjectSequencer getSequencer() { return sequencer; }

    /**
     * index is a position in the sequencer's item list, not a sequence id.
     */
    public void setSequencerItemSequenceId(int index, int sequenceId) {
        sequencer.getItem(index).setSequenceId(sequenceId);
        if (listener != null)
            listener.onChangeSequencerItemSequenceId(index, sequenceId);
    }

    public void setSequencerItemNumberOfLoop(int index, int newNumberOfLoop) {
        sequencer.getItem(index).setNumberOfLoop(newNumberOfLoop);
        if (listener != null)
            listener.onChangeSequencerItemNumberOfLoop(index, newNumberOfLoop);
    }

    /**
     * Removes only the sequencer item; the sequence and its patterns remain, and no callback
     * fires.
     */
    public void removeSequencerItem(int index) {
        sequencer.removeItemAt(index);
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public MidiProjectTrack getTrack(int index) {
        if (index >= 0 && index < tracks.size())
            return tracks.get(index);
        return null;
    }

    public MidiProjectTrack getTrackById(int id) {
        for (MidiProjectTrack track : tracks) {
            if (track.getId() == id)
                return track;
        }
        return null;
    }

    public void setTrackMute(int index, boolean mute) {
        MidiProjectTrack track = getTrack(index);
        if (track != null) {
            track.setMute(mute);
            listener.onChangeTrackMute(index, mute);
        }
    }

    /**
     * hasTrackRecording is refreshed before the callback, so the listener already sees the updated
     * flag.
     */
    public void setTrackRecord(int index, boolean record) {
        MidiProjectTrack track = getTrack(index);
        if (track != null) {
            track.setRecord(record);
            refreshHasTrackRecording();
            listener.onChangeTrackRecord(index, record);
        }
    }

    public void setTrackMidiInputChannelNumber(int index, int newMidiInputChannelNumber) {
        MidiProjectTrack track = getTrack(index);
        if (track != null) {
            track.setMidiInputChannelNumber(newMidiInputChannelNumber);
            listener.onChangeTracksMidiInputChannelNumber(index, newMidiInputChannelNumber);
        }
    }

    /**
     * The remove-then-insert reorder gives, for [A,B,C], a move from 0 to 2 of [B,C,A] and a move
     * from 2 to 0 of [C,A,B]. Ids, links and sequencer items are untouched.
     */
    public void moveSequence(int index, int newIndex) {
        if (index == newIndex || index < 0 || index >= sequences.size() || newIndex < 0 || newIndex >= sequences.size())
            return;
        MidiProjectSequence sequence = sequences.get(index);
        sequences.remove(index);
        sequences.add(newIndex, sequence);
    }

    /**
     * The loop condition stops at the first track with record set, because the flag is already
     * true.
     */
    public void refreshHasTrackRecording()
    {
        hasTrackRecording = false;
        for (int trackIndex = 0; (trackIndex < tracks.size() && !hasTrackRecording); trackIndex++)
        {
            MidiProjectTrack track = tracks.get(trackIndex);
            if (track.getRecord())
                hasTrackRecording = true;
        }
    }

    public ArrayList<MidiProjectTrack> getTracks() {
        return tracks;
    }

    /**
     * Creates one pattern per existing sequence, shaped by that sequence's numerator, denominator
     * and bar count but using the project-wide resolution and bpm. It then links the pattern to
     * the new track id.
     */
    public void addTrack(int channelNumber, String name) {
        lastTrackId++;
        tracks.add(new MidiProjectTrack(lastTrackId, name, channelNumber));
        for(int seqIdx=0; seqIdx<sequences.size(); seqIdx++)
        {
            MidiProjectSequence sequence = sequences.get(seqIdx);
            int patternId = addPattern(resolution, bpm, sequence.numerator, sequence.denominator, sequence.numberOfBars, false);
            sequence.addTrackPatternLink(lastTrackId, patternId);
        }
    }

    /**
     * Deletes this track's pattern and link in every sequence, then the track itself. An unknown
     * id only skips the track removal. soloTrackIndex and editTrackIndex are not adjusted.
     */
    public void deleteTrackById(int id) {
        for (MidiProjectSequence sequence : sequences) {
            MidiProjectTrackPatternLink trackPatternLink = sequence.getTrackPatternLinkByTrackId(id);
            if (trackPatternLink != null) {
                deletePatternById(trackPatternLink.getPatternId());
                sequence.removeTrackPatternLink(id);
            }
        }
        int index = getTrackIndex(id);
        if (index >= 0 && index < tracks.size())
            tracks.remove(index);
    }

    public void deleteTrack(int index) {
        MidiProjectTrack track = getTrack(index);
        if (track != null) {
            deleteTrackById(track.getId());
        }
    }

    /**
     * Returns the list position of the track with this id, or -1.
     */
    public int getTrackIndex(int id) {
        int index = 0;
        for (MidiProjectTrack track : tracks) {
            if (track.getId() == id)
                return index;
            index++;
        }
        return -1;
    }

    public int getChannelCount() {
        return channels.size();
    }

    /**
     * The soundfont path is stored on the channel, while soundfontIndex is only forwarded to the
     * listener. An out-of-range channel index is logged and nothing changes.
     */
    public void setChannelProgram(int channelIndex, String soundfontPath, int soundfontIndex, int banknum, int program) {
        if (channelIndex >= 0 && channelIndex < channels.size()) {
            getChannel(channelIndex).setProgramSoundFontPath(soundfontPath);
            getChannel(channelIndex).setProgramBanknum(banknum);
            getChannel(channelIndex).setProgram(program);
            if (listener != null)
                listener.onChangeChannelProgram(channelIndex, soundfontIndex, banknum, program);
        } else {
            Log.e("Volcano", "Volcano MidiProject::setChannelProgram() "
                    + "ERROR channelIndex: " + channelIndex + ", channels.size(): " + channels.size());
        }
    }

    public void setChannelMute(int index, boolean mute) {
        getChannel(index).setMute(mute);
        if (listener != null)
            listener.onChangeChannelMute(index, mute);
    }

    /**
     * An out-of-range channel index is ignored without logging or a callback.
     */
    public void setChannelCc(int channelIndex, int cc, int value, int inputId) {
        if (channelIndex >= 0 && channelIndex < channels.size()) {
            getChannel(channelIndex).setCc(cc, value);
            if (listener != null)
                listener.onChangeChannelCc(channelIndex, cc, value, inputId);
        }
    }

    public MidiProjectChannel getChannel(int index) {
        if (index >= 0 && index < channels.size())
            return channels.get(index);
        return null;
    }

    public MidiProjectChannel getChannelById(int id) {
        for (MidiProjectChannel channel : channels) {
            if (channel.getId() == id)
                return channel;
        }
        return null;
    }

    /**
     * Uses the track's channel number as a position in channels, which holds because the
     * constructor adds channels 0..15 in order.
     */
    public MidiProjectChannel getChannelByTrackId(int trackId) {
        MidiProjectTrack track = getTrackById(trackId);
        if (track != null) {
            return getChannel(track.getChannelNumber());
        } else {
            Log.d("Volcano", "Volcano MidiProject::getChannelByTrackId() trackId: " + trackId + ". Track IS NULL" );
        }
        return null;
    }

    /**
     * The channel is appended at the end; number is not checked against its list position.
     */
    public void addChannel(int number, String name, int program, int type) {
        lastChannelId++;
        channels.add(new MidiProjectChannel(lastChannelId, number, name, program, type));
    }

    public ArrayList<MidiProjectChannel> getChannels() {
        return channels;
    }

    public int getSequenceCount() {
        return sequences.size();
    }

    public MidiProjectSequence getSequence(int index) {
        if (index >= 0 && index < sequences.size())
            return sequences.get(index);
        return null;
    }

    public MidiProjectSequence getSequenceById(int id) {
        for (MidiProjectSequence sequence : sequences) {
            if (sequence.getId() == id)
                return sequence;
        }
        return null;
    }

    public int getSequenceIndexById(int id) {
        for (int i = 0; i < sequences.size(); i++) {
            if (sequences.get(i).getId() == id)
                return i;
        }
        return -1;
    }

    public ArrayList<MidiProjectSequence> getSequences() {
        return sequences;
    }

    /**
     * Applies the new numerator to the sequence and to every track's pattern in it, keeping their
     * meters equal. No callback fires. The denominator and bar-count setters below follow the same
     * pattern.
     */
    public void setSequenceNumerator(int sequenceIndex, int newNumerator) {
        MidiProjectSequence sequence = getSequence(sequenceIndex);
        if (sequence != null) {
            sequence.setNumerator(newNumerator);
            for (int trackIndex = 0; trackIndex < getTrackCount(); trackIndex++)
            {
                MidiProjectPattern pattern = getPattern(sequenceIndex, trackIndex);
                if (pattern != null)
                    pattern.setNumerator(newNumerator);
            }
        }
    }

    public void setSequenceDenominator(int sequenceIndex, int newDenominator) {
        MidiProjectSequence sequence = getSequence(sequenceIndex);
        if (sequence != null) {
            sequence.setDenominator(newDenominator);
            for (int trackIndex = 0; trackIndex < getTrackCount(); trackIndex++)
            {
                MidiProjectPattern pattern = getPattern(sequenceIndex, trackIndex);
                if (pattern != null)
                    pattern.setDenominator(newDenominator);
            }
        }
    }

    public void setSequenceNumberOfBars(int sequenceIndex, int newNumberOfBars) {
        MidiProjectSequence sequence = getSequence(sequenceIndex);
        if (sequence != null) {
            sequence.setNumberOfBars(newNumberOfBars);
            for (int trackIndex = 0; trackIndex < getTrackCount(); trackIndex++)
            {
                MidiProjectPattern pattern = getPattern(sequenceIndex, trackIndex);
                if (pattern != null)
                    pattern.setNumberOfBars(newNumberOfBars);
            }
        }
    }

    /**
     * Only the sequence's division changes, and the listener is notified; the patterns are not
     * touched.
     */
    public void setSequenceDivision(int sequenceIndex, int newDivision) {
        MidiProjectSequence sequence = getSequence(sequenceIndex);
        if (sequence != null) {
            sequence.setDivision(newDivision);
            listener.onChangeSequenceDivision(sequenceIndex, newDivision);
        }
    }

    /**
     * The resolution and bpm parameters shadow the project fields, so the new patterns use the
     * values passed in. One pattern is created and linked per track, and a sequencer item is
     * appended. Returns the new sequence id.
     */
    public int addSequence(
            String label,
            int resolution,
            float bpm,
            int numerator,
            int denominator,
            int numberOfBars,
            int division,
            int sequenceNumberOfLoop
    ) {
        lastSequenceId++;
        MidiProjectSequence sequence = new MidiProjectSequence(
                lastSequenceId,
                label,
                resolution,
                bpm,
                numerator,
                denominator,
                numberOfBars,
                division
        );
        sequences.add(sequence);

        for(int trackIdx=0; trackIdx<tracks.size(); trackIdx++) {
            MidiProjectTrack track = tracks.get(trackIdx);
            int patternId = addPattern(resolution, bpm, numerator, denominator, numberOfBars, false);
            sequence.addTrackPatternLink(track.getId(), patternId);
        }

        sequencer.addItem(sequence.id, sequenceNumberOfLoop, null, null);
        return lastSequenceId;
    }

    public MidiProjectPattern getEditPattern() {
        return getPattern(editSequenceIndex, editTrackIndex, 0);
    }

    /**
     * Returns a position in the flat patterns list, not a pattern id, or -1 after logging which
     * lookup failed.
     */
    public int getEditPatternIndex() {
        MidiProjectSequence sequence = getEditSequence();
        MidiProjectTrack track = getEditTrack();
        int index = -1;
        if (sequence != null) {
            if (track != null) {
                MidiProjectTrackPatternLink link = sequence.getTrackPatternLinkByTrackId(track.getId());
                if (link != null)
                    index = getPatternIndexById(link.getPatternId());
                else
                    Log.e("Volcano", "Volcano MidiProject::getEditPatternIndex() "
                            + "link IS NULL editSequenceIndex: " + editSequenceIndex + ","
                        + "editTrackIndex: " + editTrackIndex);
            } else {
                Log.e("Volcano", "Volcano MidiProject::getEditPatternIndex() "
                        + "track IS NULL editTrackIndex: " + editTrackIndex);
            }
        } else {
            Log.e("Volcano", "Volcano MidiProject::getEditPatternIndex() "
                    + "sequence IS NULL editSequenceIndex: " + editSequenceIndex);
        }
        return index;
    }

    /**
     * The argument order is track id, then sequence id. A missing sequence or link yields id -1,
     * which matches no pattern, so the result is null.
     */
    public MidiProjectPattern getPatternById(int trackId, int sequenceId) {
        return getPatternById(getPatternIdById(trackId, sequenceId));
    }

    public MidiProjectPattern getPatternById(int id) {
        for (MidiProjectPattern pattern : patterns) {
            if (pattern.getId() == id)
                return pattern;
        }
        return null;
    }

    public int getPatternIndexById(int id) {
        int index = 0;
        for (MidiProjectPattern pattern : patterns) {
            if (pattern.getId() == id)
                return index;
            index++;
        }
        return -1;
    }

    public void deletePatternById(int id) {
        int index = getPatternIndexById(id);
        if (index >= 0 && index < patterns.size())
            patterns.remove(index);
    }

    /**
     * Returns -1 when either the sequence or its link for this track is missing.
     */
    public int getPatternIdById(int trackId, int sequenceId) {
        MidiProjectSequence sequence = getSequenceById(sequenceId);
        if (sequence != null) {
            MidiProjectTrackPatternLink link = sequence.getTrackPatternLinkByTrackId(trackId);
            if (link != null)
                return link.getPatternId();
        }
        return -1;
    }

    public MidiProjectPattern getEditPattern(int patternIndex) {
        return getPattern(editSequenceIndex, editTrackIndex, patternIndex);
    }

    /**
     * Translates both positions into ids: position to track id, then the sequence's link to a
     * pattern id. It returns null when either position is out of range or the sequence has no link
     * for that track.
     */
    public MidiProjectPattern getPattern(int sequenceIndex, int trackIndex) {
        if (sequenceIndex >= 0 && sequenceIndex < sequences.size() &&
                trackIndex >= 0 && trackIndex < tracks.size()) {
            MidiProjectSequence sequence = sequences.get(sequenceIndex);
            MidiProjectTrack track = tracks.get(trackIndex);
            MidiProjectTrackPatternLink link = sequence.getTrackPatternLinkByTrackId(track.getId());
            if (link != null)
                return getPatternById(link.getPatternId());
        }
        return null;
    }

    // patternIndex is ignored: each track has a single pattern per sequence
    public MidiProjectPattern getPattern(int sequenceIndex, int trackIndex, int patternIndex) {
        return getPattern(sequenceIndex, trackIndex);
    }

    /**
     * A position in the flat patterns list, unrelated to the sequence and track positions used by
     * the other getPattern overloads.
     */
    public MidiProjectPattern getPattern(int index) {
        if (index >= 0 && index < patterns.size())
            return patterns.get(index);
        return null;
    }

    public int getPatternCount() {
        return patterns.size();
    }

    /**
     * Appends the pattern and returns its new id without linking it anywhere; callers must add the
     * track-pattern link themselves.
     */
    public int addPattern(int resolution, float bpm, int numerator, int denominator, int numberOfBars, boolean baseOnResolution) {
        lastPatternId++;
        MidiProjectPattern pattern = new MidiProjectPattern(lastPatternId, resolution, bpm, numerator, denominator, numberOfBars, baseOnResolution);
        patterns.add(pattern);
        return lastPatternId;
    }

    /**
     * Looks up the note-on with this note value at the tick and deletes it on the layer it was
     * recorded in. If no such note-on exists, nothing is deleted.
     */
    public void deleteNote(int sequenceIndex, int trackIndex, int patternIndex, int tick, int note) {
        MidiProjectPattern pattern = getPattern(sequenceIndex, trackIndex, patternIndex);
        if (pattern != null) {
            // The note-on is deleted on its own layer, with the matching note-off of that layer.
            MidiProjectTick noteOnTick = pattern.getTick(tick);
            MidiProjectNoteOn noteOn = noteOnTick != null ? noteOnTick.getNoteOnEventByNoteValue(note) : null;
            if (noteOn != null)
                pattern.deleteNoteOn(tick, note, noteOn.getRecordLayer());
            autoFill(sequenceIndex);
        }
    }

    public void deleteNote(int tick, int note) {
        deleteNote(editSequenceIndex, editTrackIndex, 0, tick, note);
    }

    /**
     * A non-null pattern implies trackIndex is in range, so track is non-null inside this branch.
     * onAddNote fires even when the pattern rejects the note, but highestRecordNotesLayer only
     * rises on success.
     */
    public void addNote(int sequenceIndex, int trackIndex, int patternIndex, int tick, int channel, int note, int velocity, int tickEnd) {
        MidiProjectTrack track = getTrack(trackIndex);
        MidiProjectPattern pattern = getPattern(sequenceIndex, trackIndex, patternIndex);
        if (pattern != null) {
            if (pattern.addNote(tick, channel, note, track.getDefaultVelocity() , tickEnd, recordNotesLayer))
            {
                if (recordNotesLayer > highestRecordNotesLayer)
                    highestRecordNotesLayer = recordNotesLayer;
            }
            if (listener != null)
                listener.onAddNote();
        } else {
            Log.e("Volcano", "Volcano ProjectPattern::addNote() "
                    + "pattern IS NULL sequenceIndex: " + sequenceIndex
                    + " trackIndex: " + trackIndex + " tick: " + tick
                    + ", noteValue:" + note + ", velocity: " + velocity
                    + ", tickEnd: " + tickEnd);
        }
    }

    /**
     * Targets the current edit sequence and edit track.
     */
    public void addNote(int tick, int channel, int note, int velocity, int tickEnd) {
        addNote(editSequenceIndex, editTrackIndex, 0, tick, channel, note, velocity, tickEnd);
    }

    /**
     * Mirrors addNote for controller events: the layer high-water mark only rises when the pattern
     * accepts the CC, while onAddCc fires in either case.
     */
    public void addCc(int sequenceIndex, int trackIndex, int tick, int channel, int cc, int value) {
        MidiProjectPattern pattern = getPattern(sequenceIndex, trackIndex, 0);
        if (pattern != null) {
            if (pattern.addCc(tick, channel, cc, value, recordNotesLayer))
            {
                if (recordNotesLayer > highestRecordNotesLayer)
                    highestRecordNotesLayer = recordNotesLayer;
            }
            if (listener != null)
                listener.onAddCc();
        } else {
            Log.e("Volcano", "Volcano ProjectPattern::addNote() "
                    + "pattern IS NULL sequenceIndex: " + sequenceIndex
                    + " trackIndex: " + trackIndex + " tick: " + tick
                    + ", controllerType:" + cc + ", velocity: " + value
            );
        }
    }

    /**
     * Targets the current edit sequence and edit track.
     */
    public void addCc(int tick, int channel, int cc, int value) {
        Log.d("Volcano", "Volcano ProjectPattern::addNote tick: " + tick + ", channel: " + channel + ", controllerType:" + cc + ", value: " + value);
        addCc(editSequenceIndex, editTrackIndex, tick, channel, cc, value);
    }

    /**
     * Collects the notes used by one track across all sequences, without duplicates and in order
     * of first appearance. An invalid track index yields an empty list.
     */
    public ArrayList<Integer> getUsedNotes(int trackIndex, int channelNumber) {
        ArrayList<Integer> notes = new ArrayList<>();
        MidiProjectTrack track = getTrack(trackIndex);
        if (track != null) {
            for (MidiProjectSequence sequence : sequences) {
                MidiProjectTrackPatternLink link = sequence.getTrackPatternLinkByTrackId(track.getId());
                if (link != null) {
                    MidiProjectPattern pattern = getPatternById(link.getPatternId());
                    if (pattern != null) {
                        ArrayList<Integer> patternNotes = pattern.getUsedNotes(true, channelNumber);
                        for (Integer integer : patternNotes) {
                            if (!notes.contains(integer))
                                notes.add(integer);
                        }
                    }
                }
            }
        }
        return notes;
    }

    /**
     * Same union as getUsedNotes, but taken over every track and passing false instead of true to
     * each pattern's getUsedNotes.
     */
    public ArrayList<Integer> getChannelUsedNotes(int channelNumber) {
        ArrayList<Integer> notes = new ArrayList<>();

        for (int trackIndex = 0; trackIndex < tracks.size(); trackIndex++) {
            MidiProjectTrack track = getTrack(trackIndex);
            if (track != null) {
                for (MidiProjectSequence sequence : sequences) {
                    MidiProjectTrackPatternLink link = sequence.getTrackPatternLinkByTrackId(track.getId());
                    if (link != null) {
                        MidiProjectPattern pattern = getPatternById(link.getPatternId());
                        if (pattern != null) {
                            ArrayList<Integer> patternNotes = pattern.getUsedNotes(false, channelNumber);
                            for (Integer note : patternNotes) {
                                if (!notes.contains(note))
                                    notes.add(note);
                            }
                        }
                    }
                }
            }
        }
        return notes;
    }

    /**
     * Returns true whether or not the sequence exists.
     */
    public boolean addChord(int sequenceIndex, int tick, int root, List<Integer> intervals, int fillType) {
        MidiProjectSequence sequence = getSequence(sequenceIndex);
        if (sequence != null) {
            sequence.addChord(tick, root, intervals, fillType);
            autoFill(sequenceIndex);
        }
        return true;
    }

    public boolean addChord(int tick, int root, List<Integer> intervals, int fillType) {
        return addChord(editSequenceIndex, tick, root, intervals, fillType);
    }

    /**
     * Like addChord, returns true even when the index matches no sequence.
     */
    public boolean removeChord(int sequenceIndex, int tick, int fillType) {
        MidiProjectSequence sequence = getSequence(sequenceIndex);
        if (sequence != null) {
            sequence.removeChord(tick, fillType);
            autoFill(sequenceIndex);
        }
        return true;
    }

    public boolean removeChord(int tick, int fillType) {
        return removeChord(editSequenceIndex, tick, fillType);
    }

    @Deprecated
    public void autoFill(int sequenceIndex) {
    }

    /**
     * Runs only when track 0 is on channel 9. Every track whose auto-fill type is bass, including
     * track 0 itself, then gets its pattern filled from track 0's pattern and the sequence's
     * chords pattern.
     */
    public void autoFillBassPatternFromDrumPattern(int sequenceIndex) {
        MidiProjectSequence sequence = getSequence(sequenceIndex);
        if (sequence != null) {
            MidiProjectTrack drumTrack = getTrack(0);
            if (drumTrack != null && drumTrack.getChannelNumber() == 9) {
                MidiProjectPattern drumPattern = getPattern(sequenceIndex, 0);
                for (int bassTrackIndex = 0; bassTrackIndex < tracks.size(); bassTrackIndex++) {
                    MidiProjectTrack bassTrack = getTrack(bassTrackIndex);
                    if (bassTrack.getAutoFillFromChordsType() == MidiProjectTrack.AUTO_FILL_FROM_CHORDS_TYPE_BASS) {
                        Log.d("Volcano", "Volcano ProjectPattern::autoFillBassPatternFromDrumPattern() "
                                + "dstTrackIndex: " + bassTrackIndex
                                + " is AUTO_FILL_FROM_CHORDS_TYPE_BASS"
                        );
                        MidiProjectPattern unlockedBassPattern = getPattern(sequenceIndex, bassTrackIndex);
                        if (drumPattern != null && unlockedBassPattern != null) {
                            unlockedBassPattern.fillFromDrum(
                                    0,
                                    drumPattern, sequence.getChordsPattern(),
                                    24, 36, 127
                            );
                        }
                    }
                }
             }
        }
    }

    /**
     * Always targets the pattern of track position 1 in the given sequence.
     */
    public void autoFillPianoChordsPatternFromChordPattern(int sequenceIndex) {
        MidiProjectSequence sequence = getSequence(sequenceIndex);
        if (sequence != null) {
            MidiProjectPattern chordsPattern = getPattern(sequenceIndex, 1);
            if (chordsPattern != null) {
                chordsPattern.fillFromChords(
                        sequence.getChordsPattern(),
                        100,
                        60, 72
                );
            }
         }
    }

    public int getHighestRecordNotesLayer() {
        return highestRecordNotesLayer;
    }

    /**
     * Sets the high-water mark to one below the new layer count. For example, 3 gives 2, and 0 or
     * any negative value gives 0.
     */
    public void clearRecordLayers(int newLayersCount) {
        for (MidiProjectPattern pattern : patterns) {
            pattern.clearRecordLayers(newLayersCount);
        }
        highestRecordNotesLayer = newLayersCount > 0 ? newLayersCount - 1 : 0;
    }

    /**
     * Resets the high-water mark by the same rule as clearRecordLayers.
     */
    public void mergeRecordLayers(int newLayersCount) {
        for (MidiProjectPattern pattern : patterns) {
            pattern.mergeRecordLayers(newLayersCount);
        }
        highestRecordNotesLayer = newLayersCount > 0 ? newLayersCount - 1 : 0;
    }

    /**
     * A negative channel clears the whole pattern. Otherwise notes and CCs on that channel are
     * cleared, with -1 passed where clearPatternNotes and clearPatternCcs pass a specific note or
     * CC.
     */
    public void clearPattern(int patternId, int channel) {
        MidiProjectPattern pattern = getPatternById(patternId);
        if (pattern != null) {
            if (channel < 0)
                pattern.clear();
            else {
                pattern.clearNote(channel, -1);
                pattern.clearCc(channel, -1);
            }
            // Fires whichever branch ran, but only when the pattern id exists.
            listener.onClearPattern(patternId, channel);
        }
    }

    public void clearPatternNotes(int patternId, int channel, int note) {
        MidiProjectPattern pattern = getPatternById(patternId);
        if (pattern != null) {
            pattern.clearNote(channel, note);
            listener.onClearPatternNotes(patternId, channel, note);
        }
    }

    public void clearPatternCcs(int patternId, int channel, int cc) {
        MidiProjectPattern pattern = getPatternById(patternId);
        if (pattern != null) {
            pattern.clearCc(channel, cc);
            listener.onClearPatternCcs(patternId, channel, cc);
        }
    }

    /**
     * A null source or destination makes this a no-op with no callback.
     */
    public void importPattern(MidiProjectPattern srcPattern, MidiProjectPattern dstPattern, boolean clearBeforeImport) {
        if (srcPattern != null && dstPattern != null) {
            dstPattern.importPattern(srcPattern, clearBeforeImport);
            listener.onImportPattern(srcPattern.getId(), dstPattern.getId());
        }
    }

    /**
     * The chord is found by tick alone; fillType is only logged and passed to the listener.
     * Returns true even when the sequence or chord is missing.
     */
    public boolean setChordSequenceChordRoot(int sequenceIndex, int fillType, int tick, int note) {
        Log.d("Volcano", "Volcano MidiProject::setChordSequenceChordRoot sequenceIndex: " + sequenceIndex
                + ", fillType: " + fillType
                + ", tick: " + tick + ", rootNote:" + note
        );
        MidiProjectSequence sequence = getSequence(sequenceIndex);
        if (sequence != null) {
            MidiProjectChord chord = sequence.getChord(tick);
            if (chord != null) {
                chord.setRoot(note);
                autoFill(sequenceIndex);
                if (listener != null)
                    listener.onChangeChordSequenceChord(sequenceIndex, fillType, tick, note);
            } else {
                Log.d("Volcano", "Volcano MidiProject::setChordSequenceChordRoot "
                        + "chord IS NULL sequenceIndex: " + sequenceIndex
                        + ", fillType: " + fillType
                        + ", tick: " + tick + ", rootNote:" + note
                );
            }
        } else {
            Log.d("Volcano", "Volcano MidiProject::setChordSequenceChordRoot "
                    + "sequence IS NULL sequenceIndex: " + sequenceIndex
                    + ", fillType: " + fillType
                    + ", tick: " + tick + ", rootNote:" + note
            );
        }
        return true;
    }

    /**
     * Uses the edit sequence with fillType 0.
     */
    public boolean setChordSequenceChordRoot(int tick, int note) {
        return setChordSequenceChordRoot(editSequenceIndex, 0, tick, note);
    }

    /**
     * Deep-clones the sequence and each of its linked patterns, giving each clone a fresh id; for
     * example, patterns 4 and 5 become 10 and 11 when lastPatternId is 9. A clone's link is
     * repointed by position, so it must keep the source's link order. If a source pattern is
     * missing, the clone's link keeps the old id and shares it.
     */
    public void duplicateSequence(int srcIndex, int dstIndex, String label, boolean[] tracksToCopy, int numberOfLoop) {
        MidiProjectSequence srcSequence = getSequence(srcIndex);
        if (srcSequence != null) {
            MidiProjectSequence dstSequence = srcSequence.deepClone();
            lastSequenceId++;
            dstSequence.setId(lastSequenceId);
            dstSequence.setLabel(label);
            for (int linkIndex = 0; linkIndex < srcSequence.getTrackPatternLinkCount(); linkIndex++) {
                MidiProjectTrackPatternLink link = srcSequence.getTrackPatternLink(linkIndex);
                if (link != null) {
                    MidiProjectPattern srcPattern = getPatternById(link.getPatternId());
                    if (srcPattern != null) {
                        MidiProjectPattern dstPattern = srcPattern.deepClone();
                        lastPatternId++;
                        dstPattern.setId(lastPatternId);
                        patterns.add(dstPattern);
                        dstSequence.getTrackPatternLink(linkIndex).setPatternId(dstPattern.getId());
                    }
                }
            }
            // The sequence is inserted at dstIndex, but its sequencer item is appended at the end.
            sequences.add(dstIndex, dstSequence);
            sequencer.addItem(lastSequenceId, numberOfLoop, null, null);
        }
    }

}
