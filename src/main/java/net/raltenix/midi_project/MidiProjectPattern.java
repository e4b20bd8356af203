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
     * Clears ticks from index i onward but keeps the tick objects, so the tick count is unchanged.
     */
    private void clear(int i) {
        for (int i2 = 0; i2 < this.ticks.size(); i2++) {
            if (i2 >= i) {
                this.ticks.get(i2).clear();
            }
        }
    }

    /**
     * Index in tick i2's note-on list of the first note with value i on record layer i3. Returns
     * -1 when i2 is past the list or nothing matches.
     */
    private int getNoteOnPosition(int i, int i2, int i3) {
        if (i2 < this.ticks.size()) {
            MidiProjectTick midiProjectTick = this.ticks.get(i2);
            for (int i4 = 0; i4 < midiProjectTick.getNotesOn().size(); i4++) {
                if (midiProjectTick.getNotesOn().get(i4).getValue() == i && midiProjectTick.getNotesOn().get(i4).getRecordLayer() == i3) {
                    return i4;
                }
            }
        }
        return -1;
    }

    public boolean addCc(int i, int i2, int i3, int i4, int i5) {
        if (i < 0 || i >= this.ticks.size()) {
            return false;
        }
        this.ticks.get(i).addCc(i2, i3, i4, i5);
        return true;
    }

    /**
     * i is the start tick and i5 the end tick; i2, i3 and i4 go to addNoteOn as channel, value and
     * velocity, as in importPattern. An end at or before the start moves to lengthInTick - 1, then
     * is clamped to the last list index. Example: length 96, start 10, end 5 puts the note-off at
     * tick 95.
     */
    public boolean addNote(int i, int i2, int i3, int i4, int i5, int i6) {
        if (i < 0 || i >= this.ticks.size() || i5 < 0) {
            return false;
        }
        if (i5 <= i) {
            i5 = this.lengthInTick - 1;
        }
        if (i5 >= this.ticks.size()) {
            i5 = this.ticks.size() - 1;
        }
        this.ticks.get(i).addNoteOn(i2, i3, i4, i6);
        this.ticks.get(i5).addNoteOff(i2, i3, i6);
        return true;
    }

    public void addTick() {
        this.ticks.add(new MidiProjectTick());
    }

    public void clear() {
        clear(0);
    }

    public void clearCc(int i, int i2) {
        Iterator<MidiProjectTick> it = this.ticks.iterator();
        while (it.hasNext()) {
            it.next().clearCcs(i, i2);
        }
    }

    public void clearNote(int i, int i2) {
        Iterator<MidiProjectTick> it = this.ticks.iterator();
        while (it.hasNext()) {
            it.next().clearNote(i, i2);
        }
    }

    void clearNotes() {
        for (int i = 0; i < this.ticks.size(); i++) {
            this.ticks.get(i).clearNotes();
        }
    }

    /**
     * Removes every note and CC on record layer i or higher; i <= 0 does nothing. Matches are
     * collected first, because removing from a tick's note-on list while iterating it would throw
     * ConcurrentModificationException.
     */
    public void clearRecordLayers(int i) {
        if (i > 0) {
            ArrayList arrayList = new ArrayList();
            ArrayList arrayList2 = new ArrayList();
            ArrayList arrayList3 = new ArrayList();
            Iterator<MidiProjectTick> it = this.ticks.iterator();
            int i2 = 0;
            while (it.hasNext()) {
                Iterator<MidiProjectNoteOn> it2 = it.next().getNotesOn().iterator();
                while (it2.hasNext()) {
                    MidiProjectNoteOn next = it2.next();
                    if (next.getRecordLayer() >= i) {
                        arrayList.add(Integer.valueOf(i2));
                        arrayList2.add(Integer.valueOf(next.getValue()));
                        arrayList3.add(Integer.valueOf(next.getRecordLayer()));
                    }
                }
                i2++;
            }
            Iterator it3 = arrayList.iterator();
            int i3 = 0;
            while (it3.hasNext()) {
                // deleteNoteOn also removes the matching note-off.
                deleteNoteOn((Integer) it3.next(), (Integer) arrayList2.get(i3), (Integer) arrayList3.get(i3));
                i3++;
            }
            Iterator<MidiProjectTick> it4 = this.ticks.iterator();
            while (it4.hasNext()) {
                MidiProjectTick next2 = it4.next();
                // Walks backwards so a deletion does not shift the CCs still to be checked.
                for (int ccCount = next2.getCcCount() - 1; ccCount >= 0; ccCount--) {
                    if (next2.getCc(ccCount).getRecordLayer() >= i) {
                        next2.deleteCc(ccCount);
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
        } catch (ClassNotFoundException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Tick i, value i2, layer i3. Searching from i + 1 first skips a note-off in tick i that may
     * close an earlier note of the same value and layer. Tick i itself is searched only when no
     * later match exists.
     */
    void deleteNoteOn(int i, int i2, int i3) {
        NotePosition notePosition;
        NotePosition findNoteOffTick = findNoteOffTick(i2, i + 1, i3);
        if (findNoteOffTick != null) {
            notePosition = findNoteOffTick;
        } else {
            notePosition = findNoteOffTick(i2, i, i3);
        }
        if (notePosition != null) {
            // EventIndex is an int, so this is the remove-by-position overload.
            this.ticks.get(notePosition.Tick).getNotesOff().remove(notePosition.EventIndex);
        }
        int noteOnPosition = getNoteOnPosition(i2, i, i3);
        if (noteOnPosition >= 0) {
            this.ticks.get(i).getNotesOn().remove(noteOnPosition);
        }
    }

    /**
     * Rewrites all notes as block chords on channel 0 and layer 0 with velocity i. Each chord note
     * is shifted by octaves toward i2..i3; the upward loop runs first. Example: root 60 + interval
     * 7 = 67 with range 48..59 gives 55.
     */
    public void fillFromChords(MidiProjectChordsPattern midiProjectChordsPattern, int i, int i2, int i3) {
        clearNotes();
        int i4 = -1;
        ArrayList arrayList = new ArrayList();
        for (int i5 = 0; i5 < getLengthInTick(); i5++) {
            MidiProjectChord chord = midiProjectChordsPattern.getChord(i5);
            if (chord != null) {
                // Earlier chord notes end one tick before the new chord, so a repeated pitch never
                // has its off and on in the same tick.
                if (i5 > 0) {
                    MidiProjectTick midiProjectTick = this.ticks.get(i5 - 1);
                    if (midiProjectTick != null) {
                        for (int i6 = 0; i6 < arrayList.size(); i6++) {
                            midiProjectTick.addNoteOff(0, ((Integer) arrayList.get(i6)).intValue(), 0);
                        }
                        arrayList = new ArrayList();
                    }
                }
                MidiProjectTick midiProjectTick2 = this.ticks.get(i5);
                if (midiProjectTick2 != null) {
                    List<Integer> intervals = chord.getIntervals();
                    for (int i7 = 0; i7 < intervals.size(); i7++) {
                        int root = chord.getRoot() + intervals.get(i7).intValue();
                        while (root < i2) {
                            root += 12;
                        }
                        while (root > i3) {
                            root -= 12;
                        }
                        midiProjectTick2.addNoteOn(0, root, i, 0);
                        arrayList.add(Integer.valueOf(root));
                    }
                    // Only used afterwards to tell whether any chord was found.
                    i4 = i5;
                }
            }
        }
        // With no chord nothing is added. Otherwise the last chord's notes end on the final tick.
        if (i4 >= 0) {
            MidiProjectTick midiProjectTick3 = this.ticks.get(getLengthInTick() - 1);
            if (midiProjectTick3 != null) {
                for (int i8 = 0; i8 < arrayList.size(); i8++) {
                    midiProjectTick3.addNoteOff(0, ((Integer) arrayList.get(i8)).intValue(), 0);
                }
            }
        }
    }

    /**
     * At each source tick with a note-on, ends the previous note and starts one with velocity i4,
     * octave-shifted toward i2..i3. The first note takes root i, or the chord root when a chord
     * comes first; after that the pitch changes to the chord root only on ticks that carry a
     * chord. Source ticks past this pattern's length are left out.
     */
    public void fillFromDrum(int i, MidiProjectPattern midiProjectPattern, MidiProjectChordsPattern midiProjectChordsPattern, int i2, int i3, int i4) {
        Log.d("Volcano", "Volcano ProjectPattern::fillFromDrum");
        clearNotes();
        ArrayList arrayList = new ArrayList();
        int i5 = 0;
        int i7 = i;
        for (int i8 = 0; i8 < midiProjectPattern.getLengthInTick() && i8 < getLengthInTick(); i8++) {
            boolean z = false;
            if (midiProjectChordsPattern != null) {
                MidiProjectChord chord = midiProjectChordsPattern.getChord(i8);
                if (chord != null) {
                    z = true;
                    i7 = chord.getRoot();
                    List<Integer> intervals = chord.getIntervals();
                }
            }
            MidiProjectTick tick = midiProjectPattern.getTick(i8);
            if (tick != null) {
                List<MidiProjectNoteOn> notesOn = tick.getNotesOn();
                boolean z2 = tick.getNotesOnCount() > 0;
                if (z2) {
                    if (i5 > 0) {
                        this.ticks.get(i8).addNoteOff(0, i5, 0);
                    }
                    if (z || i5 == 0) {
                        i5 = i7;
                    }
                    while (i5 < i2) {
                        i5 += 12;
                    }
                    while (i5 > i3) {
                        i5 -= 12;
                    }
                    this.ticks.get(i8).addNoteOn(0, i5, i4, 0);
                }
            }
        }
        if (i5 > 0) {
            ArrayList<MidiProjectTick> arrayList2 = this.ticks;
            arrayList2.get(arrayList2.size() - 1).addNoteOff(0, i5, 0);
        }
    }

    /**
     * list selects which drum note values count as hits, and null or empty means all. The root i6
     * persists from the latest chord at or before the tick, starting at i. i7 starts at -1, so the
     * first hit adds no note-off. Source ticks past this pattern's length are left out.
     */
    public void fillFromDrum(int i, MidiProjectPattern midiProjectPattern, MidiProjectChordsPattern midiProjectChordsPattern, int i2, int i3, int i4, List<Integer> list, List<Integer> list2) {
        clearNotes();
        int i5 = 0;
        int i6 = i;
        int i7 = -1;
        while (i5 < midiProjectPattern.getLengthInTick() && i5 < getLengthInTick()) {
            if (midiProjectChordsPattern != null) {
                MidiProjectChord chord = midiProjectChordsPattern.getChord(i5);
                if (chord != null) {
                    i6 = chord.getRoot();
                }
            }
            MidiProjectTick tick = midiProjectPattern.getTick(i5);
            if (tick != null) {
                List<MidiProjectNoteOn> notesOn = tick.getNotesOn();
                if (notesOn != null && notesOn.size() > 0) {
                    boolean z = true;
                    ArrayList arrayList = new ArrayList();
                    for (int i8 = 0; i8 < tick.getNotesOnCount(); i8++) {
                        int value = notesOn.get(i8).getValue();
                        if (list == null || list.size() == 0 || list.contains(Integer.valueOf(value))) {
                            arrayList.add(Integer.valueOf(value));
                            // A null or empty list2 clears z on the first selected note, so then
                            // the root is always used. Example: root 48 gives a fifth of 55.
                            if (list2 == null || list2.size() == 0 || !list2.contains(Integer.valueOf(value))) {
                                z = false;
                            }
                        }
                    }
                    if (arrayList.size() > 0) {
                        if (i7 > 0) {
                            this.ticks.get(i5).addNoteOff(0, i7, 0);
                        }
                        // Play the fifth when every selected drum note is in the fifth list
                        i7 = z ? i6 + 7 : i6;
                        while (i7 < i2) {
                            i7 += 12;
                        }
                        while (i7 > i3) {
                            i7 -= 12;
                        }
                        this.ticks.get(i5).addNoteOn(0, i7, i4, 0);
                    }
                }
            }
            i5++;
        }
        // The final note-off lands on the last tick of the list, which may lie beyond
        // lengthInTick.
        if (i7 > 0) {
            ArrayList<MidiProjectTick> arrayList2 = this.ticks;
            arrayList2.get(arrayList2.size() - 1).addNoteOff(0, i7, 0);
        }
    }

    /**
     * First note-off with value i and layer i3 at tick i2 or later, without wrapping. Returns null
     * if none exists.
     */
    public NotePosition findNoteOffTick(int i, int i2, int i3) {
        int i4 = i2;
        while (i4 < this.ticks.size()) {
            MidiProjectTick midiProjectTick = this.ticks.get(i4);
            for (int i5 = 0; i5 < midiProjectTick.getNotesOff().size(); i5++) {
                if (midiProjectTick.getNotesOff().get(i5).getValue() == i && midiProjectTick.getNotesOff().get(i5).getRecordLayer() == i3) {
                    return new NotePosition(i4, i5, i3);
                }
            }
            i4++;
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

    public int getCcsCount(int i, int i2) {
        int i3 = 0;
        for (int i4 = 0; i4 < this.ticks.size(); i4++) {
            i3 += this.ticks.get(i4).getCcsCount(i, i2);
        }
        return i3;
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

    public int getNotesOnCount(int i) {
        int i2 = 0;
        for (int i3 = 0; i3 < this.ticks.size(); i3++) {
            i2 += this.ticks.get(i3).getNotesOnCount(i);
        }
        return i2;
    }

    public int[] getNotesOnCounts() {
        return getNotesOnCounts(-1);
    }

    /**
     * Counts note-ons per value 0 to 127, over all channels when i < 0 and otherwise only on
     * channel i. Values of 128 and above are skipped.
     */
    public int[] getNotesOnCounts(int i) {
        int[] iArr = new int[128];
        for (int i2 = 0; i2 < this.ticks.size(); i2++) {
            MidiProjectTick midiProjectTick = this.ticks.get(i2);
            for (int i3 = 0; i3 < midiProjectTick.getNotesOnCount(); i3++) {
                MidiProjectNoteOn noteOn = midiProjectTick.getNoteOn(i3);
                if ((i < 0 || noteOn.getChannel() == i) && noteOn.getValue() < iArr.length) {
                    iArr[noteOn.getValue()] = iArr[noteOn.getValue()] + 1;
                }
            }
        }
        return iArr;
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

    public MidiProjectTick getTick(int i) {
        if (i < 0 || i >= this.ticks.size()) {
            return null;
        }
        return this.ticks.get(i);
    }

    public int getTickCount() {
        return this.ticks.size();
    }

    public ArrayList<MidiProjectTick> getTicks() {
        return this.ticks;
    }

    /**
     * Distinct note values in first-seen order, over all channels when i < 0.
     */
    public ArrayList<Integer> getUsedNotes(boolean z, int i) {
        ArrayList<Integer> arrayList = new ArrayList<>();
        Iterator<MidiProjectTick> it = this.ticks.iterator();
        while (it.hasNext()) {
            Iterator<MidiProjectNoteOn> it2 = it.next().getNotesOn().iterator();
            while (it2.hasNext()) {
                MidiProjectNoteOn next = it2.next();
                if ((i < 0 || i == next.getChannel()) && !arrayList.contains(Integer.valueOf(next.getValue()))) {
                    arrayList.add(Integer.valueOf(next.getValue()));
                }
            }
        }
        return arrayList;
    }

    /**
     * Copies note-ons and note-offs but not CCs, all onto layer 0. The source repeats to fill this
     * pattern: 96 source ticks into 384 plays it four times. z clears this pattern first;
     * otherwise events are added to what is already there. A source of length 0 throws
     * ArithmeticException.
     */
    public void importPattern(MidiProjectPattern midiProjectPattern, boolean z) {
        MidiProjectTick tick;
        if (midiProjectPattern != null) {
            if (z) {
                clear();
            }
            for (int i = 0; i < getLengthInTick(); i++) {
                MidiProjectTick tick2 = getTick(i);
                if (!(tick2 == null || (tick = midiProjectPattern.getTick(i % midiProjectPattern.getLengthInTick())) == null)) {
                    ArrayList<MidiProjectNoteOn> notesOn = tick.getNotesOn();
                    if (notesOn != null) {
                        Iterator<MidiProjectNoteOn> it = notesOn.iterator();
                        while (it.hasNext()) {
                            MidiProjectNoteOn next = it.next();
                            tick2.addNoteOn(next.getChannel(), next.getValue(), next.getVelocity(), 0);
                        }
                    }
                    ArrayList<MidiProjectNoteOff> notesOff = tick.getNotesOff();
                    if (notesOff != null) {
                        Iterator<MidiProjectNoteOff> it2 = notesOff.iterator();
                        while (it2.hasNext()) {
                            MidiProjectNoteOff next2 = it2.next();
                            tick2.addNoteOff(next2.getChannel(), next2.getValue(), 0);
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
     * Moves note-ons, note-offs and CCs on layer i or above down to layer i - 1; i <= 0 does
     * nothing. Example: with i = 2, layers 2 and 3 become 1.
     */
    public void mergeRecordLayers(int i) {
        if (i > 0) {
            Iterator<MidiProjectTick> it = this.ticks.iterator();
            while (it.hasNext()) {
                MidiProjectTick next = it.next();
                Iterator<MidiProjectNoteOn> it2 = next.getNotesOn().iterator();
                while (it2.hasNext()) {
                    MidiProjectNoteOn next2 = it2.next();
                    if (next2.getRecordLayer() >= i) {
                        next2.setRecordLayer(i - 1);
                    }
                }
                Iterator<MidiProjectNoteOff> it3 = next.getNotesOff().iterator();
                while (it3.hasNext()) {
                    MidiProjectNoteOff next3 = it3.next();
                    if (next3.getRecordLayer() >= i) {
                        next3.setRecordLayer(i - 1);
                    }
                }
                Iterator<MidiProjectCc> it4 = next.getCcs().iterator();
                while (it4.hasNext()) {
                    MidiProjectCc next4 = it4.next();
                    if (next4.getRecordLayer() >= i) {
                        next4.setRecordLayer(i - 1);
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
