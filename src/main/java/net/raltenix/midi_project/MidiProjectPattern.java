package net.raltenix.midi_project;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A pattern is a list of ticks of length (resolution * numerator * numberOfBars) / denominator.
 * The list only grows, so ticks.size() can exceed lengthInTick once the length shrinks.
 */
public class MidiProjectPattern implements Serializable {
    float bpm;
    int denominator;
    private int id;
    private boolean isFillPattern;
    private int lengthInTick = 96;
    int numerator;
    private int numberOfBars;
    int resolution;
    ArrayList<MidiProjectTick> ticks = new ArrayList<>();

    MidiProjectPattern(int id, int resolution, float bpm, int numerator, int denominator, int numberOfBars, boolean isFillPattern) {
        this.id = id;
        this.isFillPattern = isFillPattern;
        this.resolution = resolution;
        this.bpm = bpm;
        this.numerator = numerator;
        this.denominator = denominator;
        this.numberOfBars = numberOfBars;
        refreshLengthInTick();
    }

    /**
     * Clears ticks from index fromTick onward but keeps the tick objects, so the tick count is
     * unchanged.
     */
    private void clear(int fromTick) {
        for (int tickIndex = 0; tickIndex < this.ticks.size(); tickIndex++) {
            if (tickIndex >= fromTick) {
                this.ticks.get(tickIndex).clear();
            }
        }
    }

    /**
     * Index in tick's note-on list of the first note with value noteValue on record layer
     * recordLayer. Returns -1 when tick is past the list or nothing matches.
     */
    private int getNoteOnPosition(int noteValue, int tick, int recordLayer) {
        if (tick < this.ticks.size()) {
            MidiProjectTick midiProjectTick = this.ticks.get(tick);
            for (int position = 0; position < midiProjectTick.getNotesOn().size(); position++) {
                if (midiProjectTick.getNotesOn().get(position).getValue() == noteValue && midiProjectTick.getNotesOn().get(position).getRecordLayer() == recordLayer) {
                    return position;
                }
            }
        }
        return -1;
    }

    public boolean addCc(int tick, int channel, int cc, int value, int recordLayer) {
        if (tick < 0 || tick >= this.ticks.size()) {
            return false;
        }
        this.ticks.get(tick).addCc(channel, cc, value, recordLayer);
        return true;
    }

    /**
     * tick is the start tick and tickEnd the end tick. An end at or before the start moves to
     * lengthInTick - 1, then is clamped to the last list index. Example: length 96, start 10, end
     * 5 puts the note-off at tick 95.
     */
    public boolean addNote(int tick, int channel, int noteValue, int velocity, int tickEnd, int recordLayer) {
        if (tick < 0 || tick >= this.ticks.size() || tickEnd < 0) {
            return false;
        }
        if (tickEnd <= tick) {
            tickEnd = this.lengthInTick - 1;
        }
        if (tickEnd >= this.ticks.size()) {
            tickEnd = this.ticks.size() - 1;
        }
        this.ticks.get(tick).addNoteOn(channel, noteValue, velocity, recordLayer);
        this.ticks.get(tickEnd).addNoteOff(channel, noteValue, recordLayer);
        return true;
    }

    public void addTick() {
        this.ticks.add(new MidiProjectTick());
    }

    public void clear() {
        clear(0);
    }

    public void clearCc(int channelNumber, int controllerNumber) {
        Iterator<MidiProjectTick> it = this.ticks.iterator();
        while (it.hasNext()) {
            it.next().clearCcs(channelNumber, controllerNumber);
        }
    }

    public void clearNote(int channelNumber, int noteValue) {
        Iterator<MidiProjectTick> it = this.ticks.iterator();
        while (it.hasNext()) {
            it.next().clearNote(channelNumber, noteValue);
        }
    }

    void clearNotes() {
        for (int tickIndex = 0; tickIndex < this.ticks.size(); tickIndex++) {
            this.ticks.get(tickIndex).clearNotes();
        }
    }

    /**
     * Removes every note and CC on record layer newLayersCount or higher; newLayersCount <= 0 does
     * nothing. Matches are collected first, because removing from a tick's note-on list while
     * iterating it would throw ConcurrentModificationException.
     */
    public void clearRecordLayers(int newLayersCount) {
        if (newLayersCount > 0) {
            ArrayList<Integer> noteTicks = new ArrayList<>();
            ArrayList<Integer> noteValues = new ArrayList<>();
            ArrayList<Integer> noteLayers = new ArrayList<>();
            Iterator<MidiProjectTick> it = this.ticks.iterator();
            int tickIndex = 0;
            while (it.hasNext()) {
                Iterator<MidiProjectNoteOn> it2 = it.next().getNotesOn().iterator();
                while (it2.hasNext()) {
                    MidiProjectNoteOn noteOn = it2.next();
                    if (noteOn.getRecordLayer() >= newLayersCount) {
                        noteTicks.add(tickIndex);
                        noteValues.add(noteOn.getValue());
                        noteLayers.add(noteOn.getRecordLayer());
                    }
                }
                tickIndex++;
            }
            Iterator<Integer> it3 = noteTicks.iterator();
            int noteIndex = 0;
            while (it3.hasNext()) {
                // deleteNoteOn also removes the matching note-off.
                deleteNoteOn(it3.next(), noteValues.get(noteIndex), noteLayers.get(noteIndex));
                noteIndex++;
            }
            Iterator<MidiProjectTick> it4 = this.ticks.iterator();
            while (it4.hasNext()) {
                MidiProjectTick tick = it4.next();
                // Walks backwards so a deletion does not shift the CCs still to be checked.
                for (int ccIndex = tick.getCcCount() - 1; ccIndex >= 0; ccIndex--) {
                    if (tick.getCc(ccIndex).getRecordLayer() >= newLayersCount) {
                        tick.deleteCc(ccIndex);
                    }
                }
            }
        }
    }

    /**
     * Copies everything reachable through serialization. Returns null if any reachable object
     * cannot be serialized or read back.
     */
    public MidiProjectPattern deepClone() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            new ObjectOutputStream(byteArrayOutputStream).writeObject(this);
            return (MidiProjectPattern) new ObjectInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray())).readObject();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Searching from tick + 1 first skips a note-off in tick that may close an earlier note of the
     * same value and layer. tick itself is searched only when no later match exists.
     */
    void deleteNoteOn(int tick, int noteValue, int recordLayer) {
        NotePosition notePosition = findNoteOffTick(noteValue, tick + 1, recordLayer);
        if (notePosition == null) {
            notePosition = findNoteOffTick(noteValue, tick, recordLayer);
        }
        if (notePosition != null) {
            // EventIndex is an int, so this is the remove-by-position overload.
            this.ticks.get(notePosition.Tick).getNotesOff().remove(notePosition.EventIndex);
        }
        int noteOnPosition = getNoteOnPosition(noteValue, tick, recordLayer);
        if (noteOnPosition >= 0) {
            this.ticks.get(tick).getNotesOn().remove(noteOnPosition);
        }
    }

    /**
     * Rewrites all notes as block chords on channel 0 and layer 0 with the given velocity. Each
     * chord note is shifted by octaves toward minNote..maxNote; the upward loop runs first.
     * Example: root 60 + interval 7 = 67 with range 48..59 gives 55.
     */
    public void fillFromChords(MidiProjectChordsPattern chordsPattern, int velocity, int minNote, int maxNote) {
        clearNotes();
        int lastChordTick = -1;
        ArrayList<Integer> playingNotes = new ArrayList<>();
        for (int tickIndex = 0; tickIndex < getLengthInTick(); tickIndex++) {
            MidiProjectChord chord = chordsPattern.getChord(tickIndex);
            if (chord != null) {
                // Earlier chord notes end one tick before the new chord, so a repeated pitch never
                // has its off and on in the same tick.
                if (tickIndex > 0) {
                    MidiProjectTick previousTick = this.ticks.get(tickIndex - 1);
                    if (previousTick != null) {
                        for (int noteIndex = 0; noteIndex < playingNotes.size(); noteIndex++) {
                            previousTick.addNoteOff(0, playingNotes.get(noteIndex), 0);
                        }
                        playingNotes = new ArrayList<>();
                    }
                }
                MidiProjectTick chordTick = this.ticks.get(tickIndex);
                if (chordTick != null) {
                    List<Integer> intervals = chord.getIntervals();
                    for (int intervalIndex = 0; intervalIndex < intervals.size(); intervalIndex++) {
                        int note = chord.getRoot() + intervals.get(intervalIndex);
                        while (note < minNote) {
                            note += 12;
                        }
                        while (note > maxNote) {
                            note -= 12;
                        }
                        chordTick.addNoteOn(0, note, velocity, 0);
                        playingNotes.add(note);
                    }
                    // Only used afterwards to tell whether any chord was found.
                    lastChordTick = tickIndex;
                }
            }
        }
        // With no chord nothing is added. Otherwise the last chord's notes end on the final tick.
        if (lastChordTick >= 0) {
            MidiProjectTick lastTick = this.ticks.get(getLengthInTick() - 1);
            if (lastTick != null) {
                for (int noteIndex = 0; noteIndex < playingNotes.size(); noteIndex++) {
                    lastTick.addNoteOff(0, playingNotes.get(noteIndex), 0);
                }
            }
        }
    }

    /**
     * At each source tick with a note-on, ends the previous note and starts one with the given
     * velocity, octave-shifted toward minNote..maxNote. The first note takes root, or the chord root
     * when a chord comes first; after that the pitch changes to the chord root only on ticks that
     * carry a chord. Source ticks past this pattern's length are left out.
     */
    public void fillFromDrum(int root, MidiProjectPattern drumPattern, MidiProjectChordsPattern chordsPattern, int minNote, int maxNote, int velocity) {
        Log.d("Volcano", "Volcano ProjectPattern::fillFromDrum");
        clearNotes();
        int note = 0;
        int chordRoot = root;
        for (int tickIndex = 0; tickIndex < drumPattern.getLengthInTick() && tickIndex < getLengthInTick(); tickIndex++) {
            boolean hasChord = false;
            if (chordsPattern != null) {
                MidiProjectChord chord = chordsPattern.getChord(tickIndex);
                if (chord != null) {
                    hasChord = true;
                    chordRoot = chord.getRoot();
                }
            }
            MidiProjectTick tick = drumPattern.getTick(tickIndex);
            if (tick != null) {
                if (tick.getNotesOnCount() > 0) {
                    if (note > 0) {
                        this.ticks.get(tickIndex).addNoteOff(0, note, 0);
                    }
                    if (hasChord || note == 0) {
                        note = chordRoot;
                    }
                    while (note < minNote) {
                        note += 12;
                    }
                    while (note > maxNote) {
                        note -= 12;
                    }
                    this.ticks.get(tickIndex).addNoteOn(0, note, velocity, 0);
                }
            }
        }
        if (note > 0) {
            this.ticks.get(this.ticks.size() - 1).addNoteOff(0, note, 0);
        }
    }

    /**
     * drumNotes selects which drum note values count as hits, and null or empty means all. The
     * chord root persists from the latest chord at or before the tick, starting at root. note
     * starts at -1, so the first hit adds no note-off. Source ticks past this pattern's length are
     * left out.
     */
    public void fillFromDrum(int root, MidiProjectPattern drumPattern, MidiProjectChordsPattern chordsPattern, int minNote, int maxNote, int velocity, List<Integer> drumNotes, List<Integer> fifthDrumNotes) {
        clearNotes();
        int tickIndex = 0;
        int chordRoot = root;
        int note = -1;
        while (tickIndex < drumPattern.getLengthInTick() && tickIndex < getLengthInTick()) {
            if (chordsPattern != null) {
                MidiProjectChord chord = chordsPattern.getChord(tickIndex);
                if (chord != null) {
                    chordRoot = chord.getRoot();
                }
            }
            MidiProjectTick tick = drumPattern.getTick(tickIndex);
            if (tick != null) {
                List<MidiProjectNoteOn> notesOn = tick.getNotesOn();
                if (notesOn != null && notesOn.size() > 0) {
                    boolean playFifth = true;
                    ArrayList<Integer> hitNotes = new ArrayList<>();
                    for (int noteIndex = 0; noteIndex < tick.getNotesOnCount(); noteIndex++) {
                        int value = notesOn.get(noteIndex).getValue();
                        if (drumNotes == null || drumNotes.size() == 0 || drumNotes.contains(value)) {
                            hitNotes.add(value);
                            // A null or empty fifthDrumNotes clears playFifth on the first selected
                            // note, so then the root is always used. Example: root 48 gives a fifth
                            // of 55.
                            if (fifthDrumNotes == null || fifthDrumNotes.size() == 0 || !fifthDrumNotes.contains(value)) {
                                playFifth = false;
                            }
                        }
                    }
                    if (hitNotes.size() > 0) {
                        if (note > 0) {
                            this.ticks.get(tickIndex).addNoteOff(0, note, 0);
                        }
                        // Play the fifth when every selected drum note is in the fifth list
                        note = playFifth ? chordRoot + 7 : chordRoot;
                        while (note < minNote) {
                            note += 12;
                        }
                        while (note > maxNote) {
                            note -= 12;
                        }
                        this.ticks.get(tickIndex).addNoteOn(0, note, velocity, 0);
                    }
                }
            }
            tickIndex++;
        }
        // The final note-off lands on the last tick of the list, which may lie beyond
        // lengthInTick.
        if (note > 0) {
            this.ticks.get(this.ticks.size() - 1).addNoteOff(0, note, 0);
        }
    }

    /**
     * First note-off with value noteValue and layer recordLayer at tick fromTick or later, without
     * wrapping. Returns null if none exists.
     */
    public NotePosition findNoteOffTick(int noteValue, int fromTick, int recordLayer) {
        int tickIndex = fromTick;
        while (tickIndex < this.ticks.size()) {
            MidiProjectTick midiProjectTick = this.ticks.get(tickIndex);
            for (int eventIndex = 0; eventIndex < midiProjectTick.getNotesOff().size(); eventIndex++) {
                if (midiProjectTick.getNotesOff().get(eventIndex).getValue() == noteValue && midiProjectTick.getNotesOff().get(eventIndex).getRecordLayer() == recordLayer) {
                    return new NotePosition(tickIndex, eventIndex, recordLayer);
                }
            }
            tickIndex++;
        }
        return null;
    }

    /**
     * Integer division; example: 384 ticks over 4 bars gives 96. Throws ArithmeticException when
     * numberOfBars is 0, which only the constructor can set.
     */
    public int getBarTickCount() {
        return this.lengthInTick / this.numberOfBars;
    }

    float getBpm() {
        return this.bpm;
    }

    public int getCcsCount() {
        return getCcsCount(-1, -1);
    }

    public int getCcsCount(int channelNumber, int controllerNumber) {
        int count = 0;
        for (int tickIndex = 0; tickIndex < this.ticks.size(); tickIndex++) {
            count += this.ticks.get(tickIndex).getCcsCount(channelNumber, controllerNumber);
        }
        return count;
    }

    public int getDenominator() {
        return this.denominator;
    }

    public int getId() {
        return this.id;
    }

    public int getLengthInTick() {
        return this.lengthInTick;
    }

    public int getNotesOnCount() {
        return getNotesOnCount(-1);
    }

    public int getNotesOnCount(int channelNumber) {
        int count = 0;
        for (int tickIndex = 0; tickIndex < this.ticks.size(); tickIndex++) {
            count += this.ticks.get(tickIndex).getNotesOnCount(channelNumber);
        }
        return count;
    }

    public int[] getNotesOnCounts() {
        return getNotesOnCounts(-1);
    }

    /**
     * Counts note-ons per value 0 to 127, over all channels when channelNumber < 0 and otherwise
     * only on that channel. Values of 128 and above are skipped.
     */
    public int[] getNotesOnCounts(int channelNumber) {
        int[] counts = new int[128];
        for (int tickIndex = 0; tickIndex < this.ticks.size(); tickIndex++) {
            MidiProjectTick midiProjectTick = this.ticks.get(tickIndex);
            for (int noteIndex = 0; noteIndex < midiProjectTick.getNotesOnCount(); noteIndex++) {
                MidiProjectNoteOn noteOn = midiProjectTick.getNoteOn(noteIndex);
                if ((channelNumber < 0 || noteOn.getChannel() == channelNumber) && noteOn.getValue() < counts.length) {
                    counts[noteOn.getValue()] = counts[noteOn.getValue()] + 1;
                }
            }
        }
        return counts;
    }

    public int getNumberOfBars() {
        return this.numberOfBars;
    }

    public int getNumerator() {
        return this.numerator;
    }

    int getResolution() {
        return this.resolution;
    }

    public MidiProjectTick getTick(int tick) {
        if (tick < 0 || tick >= this.ticks.size()) {
            return null;
        }
        return this.ticks.get(tick);
    }

    public int getTickCount() {
        return this.ticks.size();
    }

    public ArrayList<MidiProjectTick> getTicks() {
        return this.ticks;
    }

    /**
     * Distinct note values in first-seen order, over all channels when channelNumber < 0.
     */
    public ArrayList<Integer> getUsedNotes(boolean z, int channelNumber) {
        ArrayList<Integer> usedNotes = new ArrayList<>();
        Iterator<MidiProjectTick> it = this.ticks.iterator();
        while (it.hasNext()) {
            Iterator<MidiProjectNoteOn> it2 = it.next().getNotesOn().iterator();
            while (it2.hasNext()) {
                MidiProjectNoteOn noteOn = it2.next();
                if ((channelNumber < 0 || channelNumber == noteOn.getChannel()) && !usedNotes.contains(noteOn.getValue())) {
                    usedNotes.add(noteOn.getValue());
                }
            }
        }
        return usedNotes;
    }

    /**
     * Copies note-ons and note-offs but not CCs, all onto layer 0. The source repeats to fill this
     * pattern: 96 source ticks into 384 plays it four times. clearBeforeImport clears this pattern
     * first; otherwise events are added to what is already there. A source of length 0 throws
     * ArithmeticException.
     */
    public void importPattern(MidiProjectPattern srcPattern, boolean clearBeforeImport) {
        MidiProjectTick srcTick;
        if (srcPattern != null) {
            if (clearBeforeImport) {
                clear();
            }
            for (int tickIndex = 0; tickIndex < getLengthInTick(); tickIndex++) {
                MidiProjectTick dstTick = getTick(tickIndex);
                if (!(dstTick == null || (srcTick = srcPattern.getTick(tickIndex % srcPattern.getLengthInTick())) == null)) {
                    ArrayList<MidiProjectNoteOn> notesOn = srcTick.getNotesOn();
                    if (notesOn != null) {
                        Iterator<MidiProjectNoteOn> it = notesOn.iterator();
                        while (it.hasNext()) {
                            MidiProjectNoteOn noteOn = it.next();
                            dstTick.addNoteOn(noteOn.getChannel(), noteOn.getValue(), noteOn.getVelocity(), 0);
                        }
                    }
                    ArrayList<MidiProjectNoteOff> notesOff = srcTick.getNotesOff();
                    if (notesOff != null) {
                        Iterator<MidiProjectNoteOff> it2 = notesOff.iterator();
                        while (it2.hasNext()) {
                            MidiProjectNoteOff noteOff = it2.next();
                            dstTick.addNoteOff(noteOff.getChannel(), noteOff.getValue(), 0);
                        }
                    }
                }
            }
            return;
        }
        Log.e("Volcano", "Volcano MidiProjectPattern::importPattern() srcPattern IS NULL");
    }

    void initDefault() {
    }

    public boolean isFillPattern() {
        return this.isFillPattern;
    }

    /**
     * Moves note-ons, note-offs and CCs on layer newLayersCount or above down to layer
     * newLayersCount - 1; newLayersCount <= 0 does nothing. Example: with 2, layers 2 and 3 become
     * 1.
     */
    public void mergeRecordLayers(int newLayersCount) {
        if (newLayersCount > 0) {
            Iterator<MidiProjectTick> it = this.ticks.iterator();
            while (it.hasNext()) {
                MidiProjectTick tick = it.next();
                Iterator<MidiProjectNoteOn> it2 = tick.getNotesOn().iterator();
                while (it2.hasNext()) {
                    MidiProjectNoteOn noteOn = it2.next();
                    if (noteOn.getRecordLayer() >= newLayersCount) {
                        noteOn.setRecordLayer(newLayersCount - 1);
                    }
                }
                Iterator<MidiProjectNoteOff> it3 = tick.getNotesOff().iterator();
                while (it3.hasNext()) {
                    MidiProjectNoteOff noteOff = it3.next();
                    if (noteOff.getRecordLayer() >= newLayersCount) {
                        noteOff.setRecordLayer(newLayersCount - 1);
                    }
                }
                Iterator<MidiProjectCc> it4 = tick.getCcs().iterator();
                while (it4.hasNext()) {
                    MidiProjectCc cc = it4.next();
                    if (cc.getRecordLayer() >= newLayersCount) {
                        cc.setRecordLayer(newLayersCount - 1);
                    }
                }
            }
        }
    }

    /**
     * Integer division truncates. Example: resolution 96 in 6/8 over 2 bars gives 96 * 6 * 2 / 8 =
     * 144. Ticks are only appended, so a shorter length keeps the extra ticks and their events.
     */
    void refreshLengthInTick() {
        this.lengthInTick = (this.resolution * this.numerator * this.numberOfBars) / this.denominator;
        while (this.ticks.size() < this.lengthInTick) {
            this.ticks.add(new MidiProjectTick());
        }
    }

    /**
     * A non-positive bpm is ignored.
     */
    void setBpm(float bpm) {
        if (bpm > 0.0f) {
            this.bpm = bpm;
        }
    }

    /**
     * Non-positive values are ignored, as in setNumerator and setNumberOfBars. Each accepted
     * change recomputes the length.
     */
    void setDenominator(int denominator) {
        if (denominator > 0) {
            this.denominator = denominator;
            refreshLengthInTick();
        }
    }

    MidiProjectPattern setId(int id) {
        this.id = id;
        return this;
    }

    void setNumberOfBars(int numberOfBars) {
        if (numberOfBars > 0) {
            this.numberOfBars = numberOfBars;
            refreshLengthInTick();
        }
    }

    void setNumerator(int numerator) {
        if (numerator > 0) {
            this.numerator = numerator;
            refreshLengthInTick();
        }
    }

    void setResolution(int resolution) {
        if (this.bpm > 0.0f) {
            this.resolution = resolution;
            refreshLengthInTick();
        }
    }

    /**
     * EventIndex indexes the note-off list of tick Tick and holds only while that list is
     * unchanged.
     */
    public class NotePosition {
        public int EventIndex;
        public int Layer;
        public int Tick;

        NotePosition(int tick, int eventIndex, int layer) {
            this.Tick = tick;
            this.EventIndex = eventIndex;
            this.Layer = layer;
        }
    }
}
