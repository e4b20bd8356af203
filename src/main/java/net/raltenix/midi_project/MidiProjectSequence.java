/*
 * Models one sequence of a project: its timing (resolution, time signature, bar count, division),
 * its tempo, the grid editor view state, links from tracks to patterns, and a chords pattern. The
 * length in ticks is derived from resolution, numerator, bar count and denominator.
 * refreshLengthInTick writes each new length into the chords pattern, so the setters for those
 * four values recompute it. The whole object graph, links and chords pattern included, goes
 * through Java serialization, which deepClone uses to build an independent copy.
 */
package net.raltenix.midi_project;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MidiProjectSequence implements Serializable {
    private int division;
    /**
     * Holds this value only until the constructor calls refreshLengthInTick.
     */
    private int lengthInTick = 96;

    private boolean isOutro = false;
    float bpm;
    String label;
    private float gridEditorZoom = 1f;
    private float gridEditorPositionX = 0f;
    /**
     * Read through getGridEditorDrumNotes, which replaces a null list with an empty one.
     */
    private ArrayList<Integer> gridEditorDrumNotes = new ArrayList<>();

    int numberOfBars;

    int id;

    int denominator;
    boolean useBpm = false;

    int numerator;

    /**
     * Lookups by track id return the first matching link. addTrackPatternLink does not check for
     * an existing link, so a second link for the same track stays hidden from those lookups.
     */
    ArrayList<MidiProjectTrackPatternLink> trackPatternLinks = new ArrayList<>();
    int resolution;
    MidiProjectChordsPattern chordsPattern;

    MidiProjectSequence(int id, String label, int resolution, float bpm, int numerator, int denominator, int numberOfBars, int division) {
        this.id = id;
        this.label = label;
        this.resolution = resolution;
        this.bpm = bpm;
        this.numerator = numerator;
        this.denominator = denominator;
        this.numberOfBars = numberOfBars;
        this.division = division;
        // The pattern is first built with the default length of 96. The refresh on the next line
        // must come after it, because it writes the real length into this pattern and dereferences
        // it.
        this.chordsPattern = new MidiProjectChordsPattern(this.id, this.lengthInTick, false);
        refreshLengthInTick();
    }

    /**
     * Recreates a null chords pattern, then returns false for a start time below 0 or at or above
     * the pattern's chord count. Otherwise the pattern's own addChord gives the result.
     */
    public boolean addChord(int startTime, int root, List<Integer> intervals, int denominatorCommon) {
        if (this.chordsPattern == null) {
            this.chordsPattern = new MidiProjectChordsPattern(this.id, this.lengthInTick, false);
        }

        if (startTime < 0 || startTime >= this.chordsPattern.getChordsCount()) {
            return false;
        }

        return this.chordsPattern.addChord(startTime, root, intervals);
    }

    public void addTrackPatternLink(int trackId, int patternId) {
        this.trackPatternLinks.add(new MidiProjectTrackPatternLink(trackId, patternId));
    }

    /**
     * Writes the object to an in-memory byte stream and reads it back, so every referenced object
     * must be Serializable. On an I/O or class lookup failure it prints the stack trace and
     * returns null.
     */
    public MidiProjectSequence deepClone() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            new ObjectOutputStream(byteArrayOutputStream).writeObject(this);
            return (MidiProjectSequence) new ObjectInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray())).readObject();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public float getBpm() {
        return this.bpm;
    }

    /**
     * Unlike addChord, this does not recreate a null chords pattern before using it.
     */
    public MidiProjectChord getChord(int startTime) {
        return this.chordsPattern.getChord(startTime);
    }

    /**
     * Returns -1 when there is no chords pattern.
     */
    public int getChordPosition(int startTime, int denominatorCommon) {
        MidiProjectChordsPattern chordsPattern = getChordsPattern(denominatorCommon);
        return chordsPattern != null ? chordsPattern.getChordPosition(startTime, denominatorCommon) : -1;
    }

    public MidiProjectChordsPattern getChordsPattern() {
        return this.chordsPattern;
    }

    /**
     * Returns the same pattern as the no-argument overload, whatever the argument.
     */
    public MidiProjectChordsPattern getChordsPattern(int denominatorCommon) {
        return this.chordsPattern;
    }

    public int getDenominator() {
        return this.denominator;
    }

    public int getDivision() {
        return this.division;
    }

    public float getGridEditorPositionX() {
        return this.gridEditorPositionX;
    }

    public float getGridEditorZoom() {
        return this.gridEditorZoom;
    }

    /**
     * Drum notes chosen to show as grid rows. A project saved without them is read back with
     * none, so the list is created here.
     */
    public ArrayList<Integer> getGridEditorDrumNotes() {
        if (this.gridEditorDrumNotes == null) {
            this.gridEditorDrumNotes = new ArrayList<>();
        }
        return this.gridEditorDrumNotes;
    }

    public int getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    public int getLengthInTick() {
        return this.lengthInTick;
    }

    /**
     * Rescales the length to another tick resolution, multiplying before dividing so the integer
     * result keeps precision. Example: 384 ticks at resolution 96 with denominatorCommon 480 gives
     * 384 * 480 / 96 = 1920. The resolution must be nonzero.
     */
    public int getLengthInTick(int denominatorCommon) {
        return (this.lengthInTick * denominatorCommon) / this.resolution;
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

    /**
     * Returns null for a position outside the list instead of throwing.
     */
    public MidiProjectTrackPatternLink getTrackPatternLink(int position) {
        if (position < 0 || position >= this.trackPatternLinks.size()) {
            return null;
        }
        return this.trackPatternLinks.get(position);
    }

    public MidiProjectTrackPatternLink getTrackPatternLinkByTrackId(int trackId) {
        for (MidiProjectTrackPatternLink trackPatternLink : this.trackPatternLinks) {
            if (trackPatternLink.getTrackId() == trackId) {
                return trackPatternLink;
            }
        }
        return null;
    }

    public int getTrackPatternLinkCount() {
        return this.trackPatternLinks.size();
    }

    /**
     * Returns the index of the first link for the track, or -1 when there is none.
     */
    public int getTrackPatternLinkPositionByTrackId(int trackId) {
        int index = 0;

        for (MidiProjectTrackPatternLink mpTrackPatternLink : this.trackPatternLinks) {
            if (mpTrackPatternLink.getTrackId() == trackId) {
                return index;
            }
            ++index;
        }

        return -1;
    }

    public ArrayList<MidiProjectTrackPatternLink> getTrackPatternLinks() {
        return this.trackPatternLinks;
    }

    public boolean isOutro() {
        return this.isOutro;
    }

    /**
     * Example: resolution 96 in 4/4 over 2 bars gives 96 * 4 * 2 / 4 = 192 ticks; in 6/8 over 1
     * bar it gives 96 * 6 * 1 / 8 = 72. The quotient is truncated, and chordsPattern must not be
     * null here.
     */
    void refreshLengthInTick() {
        this.lengthInTick = (((this.resolution * this.numerator) * this.numberOfBars) / this.denominator);
        this.chordsPattern.setLengthInTick(this.lengthInTick);
    }

    /**
     * fillType only appears in the log line, and nothing happens when there is no chords pattern.
     */
    public void removeChord(int startTime, int fillType) {
        Log.d("Volcano", "Volcano MidiProjectSequence::removeChord tick: " + startTime + ", fillType: " + fillType);

        if (this.chordsPattern != null) {
            this.chordsPattern.removeChord(startTime);
        }
    }

    /**
     * Removes only the first link for the track, and does nothing when the lookup returns -1.
     */
    public void removeTrackPatternLink(int trackId) {
        int pos = getTrackPatternLinkPositionByTrackId(trackId);
        if (pos >= 0 && pos < this.trackPatternLinks.size()) {
            this.trackPatternLinks.remove(pos);
        }
    }

    /**
     * A zero or negative tempo is ignored and the old value is kept.
     */
    public void setBpm(float bpm) {
        if (bpm > 0.0f) {
            this.bpm = bpm;
        }
    }

    /**
     * The denominator, bar count, numerator and resolution setters accept only positive values,
     * and each one recomputes the length. setDivision does not recompute it.
     */
    void setDenominator(int denominator) {
        if (denominator > 0) {
            this.denominator = denominator;
            refreshLengthInTick();
        }
    }

    void setDivision(int division) {
        if (division > 0) {
            this.division = division;
        }
    }

    /**
     * Clamps the value to the range 0 to 1, so 1.3 is stored as 1 and -0.2 as 0.
     */
    public void setGridEditorPositionX(float positionX) {
        if (positionX < 0f) {
            this.gridEditorPositionX = 0f;
        } else if (positionX > 1f) {
            this.gridEditorPositionX = 1f;
        } else {
            this.gridEditorPositionX = positionX;
        }
    }

    /**
     * A zero or negative zoom is ignored.
     */
    public void setGridEditorZoom(float zoom) {
        if (zoom > 0f) {
            this.gridEditorZoom = zoom;
        }
    }

    /**
     * Returns this so calls can be chained.
     */
    MidiProjectSequence setId(int id) {
        this.id = id;
        return this;
    }

    public void setIsOutro(boolean isOutro) {
        this.isOutro = isOutro;
    }

    public MidiProjectSequence setLabel(String label) {
        this.label = label;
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
        if (resolution > 0) {
            this.resolution = resolution;
            refreshLengthInTick();
        }
    }

    /**
     * Overloaded: this form sets the flag, and the form without an argument reads it.
     */
    public void useBpm(boolean useBpm) {
        this.useBpm = useBpm;
    }

    public boolean useBpm() {
        return this.useBpm;
    }
}
