package net.raltenix.midi_clock_service;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the calculation and management of MIDI clock timing for a sequencer.
 * It calculates clock indices for beats, divisions, bars, and the entire sequence,
 * and handles arpeggiator note management.
 */
public class MidiClockCalculator {

    /**
     * Listener interface to notify about changes in sequencer timing parameters.
     */
    public interface ChangeListener {
        /**
         * onLengthChanged fires on every recalculation of the lengths. The other callbacks fire
         * only from their setters, after onLengthChanged.
         */
        void onLengthChanged(int timeSignatureNumerator, int timeSignatureDenominator, int resolution, int bars);
        void OnNumeratorChanged(int numerator);
        void OnDenominatorChanged(int denominator);
        void onDivisionChanged(int division);
        void OnNumberOfBarsChanged(int bars);
        void OnResolutionChanged(int resolution);
    }

    /**
     * Internal class to represent a currently playing note.
     */
    public class MyNote {
        /**
         * Velocity is overwritten in place when the same channel and note are added again.
         */
        int Channel;
        int Note;
        int Velocity;

        MyNote(int channel, int note, int velocity) {
            Channel = channel;
            Note = note;
            Velocity = velocity;
        }

        /**
         * Gets the MIDI channel of the note.
         * @return The channel.
         */
        public int getChannel() {
            return Channel;
        }
        /**
         * Gets the MIDI note number.
         * @return The note number.
         */
        public int getNote() {
            return Note;
        }
        /**
         * Gets the note's velocity.
         * @return The velocity.
         */
        public int getVelocity() {
            return Velocity;
        }
    }

    /** A list of notes currently being played by the arpeggiator. */
    private List<MyNote> arpeggiatorPlayingNotes;
    /** The index of the current note to be played in the arpeggio sequence. */
    private int arpeggiatorCurrentNoteIndex;
    /** The current octave of the arpeggiator, used for multi-octave arpeggios. */
    private int arpeggiatorOctave;
    /** The last note that was played by the arpeggiator. */
    private int arpeggiatorLastNote;

    /** Set on the clock where the sequence wraps back to its first clock. */
    private boolean CanChangeSequence;

    /**
     * Chooses which expanded event nextClock raises; set by start() and continuePlaying().
     */
    private static final int START_TYPE_START = 0;
    private static final int START_TYPE_CONTINUE = 1;
    private int startType;


    /** The resolution in Pulses Per Quarter Note (PPQN). */
    private int resolution;
    /** The time signature numerator (e.g., 4 in 4/4). */
    private int timeSignatureNumerator;
    /** The time signature denominator (e.g., 4 in 4/4). */
    private int timeSignatureDenominator;

    /** The total number of bars in the sequence. */
    private int sequenceNumberOfBars;
    /** The division of a quarter note for sequencer timing (e.g., 4 for 16th notes). */
    private int division;
    /** The current absolute clock index since the sequencer started. */
    private int clockIndex;
    /**
     * Position within the whole sequence, from 0 to sequenceNumberOfClock - 1. It is -1 before the
     * first sequence tick and stays -1 during a count-in started by start().
     */
    private int sequenceClockEventsIndex;

    /** The total number of beats in a single bar. */
    private int barNumberOfBeats;
    /** The index of the current beat within the current bar. */
    private int barBeatIndex;
    /** The total number of MIDI clocks in a single bar. */
    private int barNumberOfClocks;
    /** The index of the current clock event within the current bar. */
    private int barClockEventsIndex;

    /** The total number of beats in the entire sequence. */
    private int sequenceNumberOfBeats;
    /** The index of the current beat within the entire sequence. */
    private int sequenceBeatIndex;

    /** The index of the current bar within the entire sequence. */
    private int sequenceBarIndex;

    /**
     * sequenceClockEventsIndex rounded to the nearest division boundary and wrapping to 0 past the
     * end; -1 while that position is -1.
     */
    private int sequenceQuantizedClockEventsIndex;


    /** The total number of MIDI clocks (ticks) in a single beat. */
    private int beatNumberOfClocks;
    /** The index of the current clock event within the current beat. */
    private int beatClockEventsIndex;

    /** The total number of quantization points (divisions) in a single bar. */
    private int barNumberOfQuantizes;
    /** The index of the current quantization point within the current bar. */
    private int barQuantizeIndex;

    /** The total number of quantization points (divisions) in the entire sequence. */
    private int sequenceNumberOfDivision;
    /** The index of the current quantization point within the entire sequence. */
    private int sequenceQuantizeIndex;

    /** The total number of MIDI clocks in a single division. */
    private int divisionNumberOfClocks;
    /** The index of the current clock event within the current division. */
    private int divisionClockEventsIndex;

    /** Flag indicating if a start tempo countdown is active. */
    private boolean startTempo;
    /** The number of beats to play during the start tempo countdown. */
    private int startTempoNbBeats;
    /** The current beat count during the start tempo countdown. */
    private int startTempoBeatCpt;
    /** The total number of clocks during the start tempo countdown. */
    private int startTempoNumberOfClocks;
    /** The current clock index during the start tempo countdown. */
    private int startTempoClockIndex;
    private int startTempoQuantizedClockIndex;
    /** Flag indicating if the end of the sequence has been reached. */
    private boolean endOfSequenceReached;
    /**
     * Bar clocks times the number of bars.
     */
    private int sequenceNumberOfClock;


    /**
     * The send flags are true for a single tick; the sent flags stay set afterwards until stop()
     * clears them.
     */
    private boolean sendStartExpandedEvent;
    private boolean startExpandedEventSent;
    private boolean sendContinueExpandedEvent;
    private boolean continueExpandedEventSent;

    /**
     * May be null, in which case every callback is skipped.
     */
    private ChangeListener changeListener;

    /**
     * Constructs a new MidiClockCalculator with the specified sequencer settings.
     *
     * @param resolution        The resolution in Pulses Per Quarter Note (PPQN).
     * @param timeSignatureNumerator The time signature numerator.
     * @param timeSignatureDenominator The time signature denominator.
     * @param sequenceNumberOfBars The total number of bars in the sequence.
     * @param division          The quantization division for timing calculations.
     */
    public MidiClockCalculator(int resolution, int timeSignatureNumerator, int timeSignatureDenominator, int sequenceNumberOfBars, int division) {

        this.resolution = resolution;
        this.timeSignatureNumerator = timeSignatureNumerator;
        this.timeSignatureDenominator = timeSignatureDenominator;
        this.sequenceNumberOfBars = sequenceNumberOfBars;
        this.division = division;

        startTempo = false;
        // Replaced by the numerator when initVars calls calculateSettingsVars below.
        startTempoNbBeats = 4;
        startTempoBeatCpt = 0;


        // These values are recomputed by calculateSettingsVars inside initVars.
        barNumberOfBeats = this.timeSignatureNumerator;
        barNumberOfQuantizes = (this.division * this.timeSignatureNumerator) / this.timeSignatureDenominator;
        sequenceNumberOfBeats = barNumberOfBeats * this.sequenceNumberOfBars;
        sequenceNumberOfDivision = barNumberOfQuantizes * this.sequenceNumberOfBars;

        initVars();
        if (arpeggiatorPlayingNotes == null) {
            arpeggiatorPlayingNotes = new ArrayList<>();
        }
        // Needs the list created above. It leaves the octave at 0, while the first-note and
        // empty-list cases set -1.
        clearArpeggiatorPlayingNotes();

        startType = START_TYPE_START;
        sendStartExpandedEvent = false;
        startExpandedEventSent = false;
        sendContinueExpandedEvent = false;
        continueExpandedEventSent = false;


    }

    /**
     * Initializes or resets all clock indices and timing variables to their default state.
     */
    private void initVars() {
        // Positions start at -1 so the first increment in nextClockRefreshVars yields 0.
        // continueExpandedEventSent, the arpeggiator notes and sequenceBarIndex are not reset
        // here.
        clockIndex = -1;
        startTempoClockIndex = -1;
        startTempoQuantizedClockIndex = -1;
        sequenceBeatIndex = 0;
        sequenceQuantizeIndex = 0;
        barBeatIndex = 0;
        barQuantizeIndex = 0;
        sequenceClockEventsIndex = -1;
        sequenceQuantizedClockEventsIndex = -1;
        barClockEventsIndex = -1;
        beatClockEventsIndex = -1;
        divisionClockEventsIndex = -1;
        startExpandedEventSent = false;
        endOfSequenceReached = false;
        CanChangeSequence = false;

        calculateSettingsVars();
    }

    /**
     * Advances the internal clock by one tick and updates all corresponding beat and clock indices.
     * This method should be called for every MIDI clock tick.
     */
    private void nextClockRefreshVars() {
        // Counts every tick, count-in included, and no modulo is applied to it.
        clockIndex++;

        if (startTempo) {
            // The count-in clock wraps every startTempoNumberOfClocks, which equals one bar.
            // Starting from -1, the first value is 0.
            startTempoClockIndex = (startTempoClockIndex + 1) % startTempoNumberOfClocks;
            // Rounds to the nearest division boundary using the whole sequence length as the wrap
            // limit, then folds the result into one bar. With a 96-clock bar, 4 bars (384 clocks)
            // and 24-clock divisions, count-in clock 90 rounds up to 96, and the modulo turns it
            // into 0, the start of the next count-in bar.
            startTempoQuantizedClockIndex = quantize(startTempoClockIndex, divisionNumberOfClocks, sequenceNumberOfClock) % startTempoNumberOfClocks;

            barClockEventsIndex = startTempoClockIndex % barNumberOfClocks;
        } else {
            // Starts at -1 after initVars, so the first tick gives 0. It wraps at the sequence
            // length and is not advanced during the count-in.
            sequenceClockEventsIndex = (sequenceClockEventsIndex+1) % sequenceNumberOfClock;
            barClockEventsIndex = sequenceClockEventsIndex % barNumberOfClocks;
        }


        // Computed from the sequence position even during the count-in, where it stays -1 because
        // quantize passes negatives through.
        sequenceQuantizedClockEventsIndex = quantize(sequenceClockEventsIndex, divisionNumberOfClocks, sequenceNumberOfClock);

        // Beat and division positions are taken inside the bar, so they restart at each bar even
        // when a bar is not a whole number of beats or divisions.
        beatClockEventsIndex = barClockEventsIndex % beatNumberOfClocks;
        divisionClockEventsIndex = barClockEventsIndex % divisionNumberOfClocks;


        // Beat refresh
        if (beatClockEventsIndex == 0) {
            // End of running start tempo
            if (startTempoBeatCpt >= startTempoNbBeats && startTempo) {
                // This check runs before the counter increment below, so the count-in ends on the
                // beat after the last counted one. In 4/4 with 24-clock beats the counter reaches
                // 4 at count-in clocks 0, 24, 48 and 72, and the next boundary, clock 0 of the
                // wrapped bar, ends it.
                startTempo = false;
                startTempoClockIndex = -1;
                startTempoQuantizedClockIndex = -1;

                // Play on the beat
                sequenceClockEventsIndex = 0;
                // The sequence is set to 0 on this same tick, so its first clock coincides with
                // this boundary and the next tick advances it to 1.
                sequenceQuantizedClockEventsIndex = 0;
                barClockEventsIndex = 0;
            }

            if (startTempo) {
                startTempoBeatCpt++;

                // During the count-in, the beat is taken from the count-in clock, which wraps
                // every bar.
                barBeatIndex = (int) ((float) startTempoClockIndex / ((float) resolution / timeSignatureDenominator));
                barBeatIndex %= timeSignatureNumerator;

            } else {
                // The bar length here uses integer arithmetic. With resolution 96 in 4/4 a bar is
                // 96 clocks, so clock 200 falls in bar 2.
                sequenceBarIndex =  sequenceClockEventsIndex / (resolution * timeSignatureNumerator / timeSignatureDenominator);

                // Float division keeps the beat length fractional. Resolution 96 and denominator 4
                // give 24 clocks per beat, so clock 200 is sequence beat 8, which is beat 0 of its
                // bar in 4/4.
                barBeatIndex = (int) ((float) sequenceClockEventsIndex / ((float) resolution / timeSignatureDenominator));
                barBeatIndex %= timeSignatureNumerator;

                sequenceBeatIndex = (int) ((float) sequenceClockEventsIndex / ((float) resolution / timeSignatureDenominator));
                sequenceBeatIndex %= timeSignatureNumerator * sequenceNumberOfBars;

            }


            // Forces the division refresh below on the first beat of the sequence. During the
            // count-in sequenceBeatIndex is not updated, so it keeps its earlier value, which is 0
            // after initVars.
            if (sequenceBeatIndex == 0) {
                divisionClockEventsIndex = 0;
            }
        }

        // Division refresh
        if (divisionClockEventsIndex == 0) {


            // During the count-in sequenceClockEventsIndex is -1, and the float quotient (for
            // example -1 / 24) truncates toward zero, so the index stays 0. With resolution 96 and
            // division 4, a division is 24 clocks and clock 50 gives index 2.
            sequenceQuantizeIndex = (int) ((float) sequenceClockEventsIndex / ((float) resolution / division));
            barQuantizeIndex = (int) ((float) barClockEventsIndex / ((float) resolution / division));

        }


        // End of sequence handling
        if (endOfSequenceReached && sequenceClockEventsIndex == 0) {
            // CanChangeSequence is raised for exactly the tick where the sequence wraps to 0 after
            // its last clock, and the check below clears it on the next tick. The end flag is
            // tested here before it is set below, so it never takes effect on the tick that sets
            // it.
            endOfSequenceReached = false;
            CanChangeSequence = true;
        }

        if (CanChangeSequence && sequenceClockEventsIndex != 0) {
            CanChangeSequence = false;
        }

        // The sequence start after initVars or after a count-in never raises CanChangeSequence,
        // since no last clock came before it.
        if (sequenceClockEventsIndex == sequenceNumberOfClock - 1) {
            endOfSequenceReached = true;
        }


    }



    /**
     * Adds a note to the list of arpeggiator playing notes or updates its velocity if it already exists.
     *
     * @param channel  The MIDI channel of the note.
     * @param note     The MIDI note number.
     * @param velocity The note's velocity.
     */
    public void addArpeggiatorPlayingNotes(int channel, int note, int velocity) {

        int indexNote = -1;

        // Looking for the note
        for (int i=0;i<arpeggiatorPlayingNotes.size();i++)
            if (arpeggiatorPlayingNotes.get(i).Channel==channel && arpeggiatorPlayingNotes.get(i).Note==note) {
                // An existing channel and note pair only has its velocity updated, so the list
                // holds no duplicate pairs.
                arpeggiatorPlayingNotes.get(i).Velocity = velocity;
                indexNote = i;
            }


        // Add a note
        if (indexNote<0) {
            arpeggiatorPlayingNotes.add(new MyNote(channel, note, velocity));

            // The first note added to an empty list restarts the arpeggio position and octave at
            // -1.
            if (arpeggiatorPlayingNotes.size()==1) {
                arpeggiatorCurrentNoteIndex = -1;
                arpeggiatorOctave = -1;
            }
        }
    }

    /**
     * Recalculates all internal timing variables based on the current sequencer settings (resolution, time signature, etc.).
     * This method should be called whenever a core sequencer parameter is changed.
     */
    public void calculateSettingsVars() {
        // Running positions are not reset here; on the next tick, the modulo by the new lengths
        // brings them back into range.
        barNumberOfBeats = timeSignatureNumerator;
        // Integer division: division 4 in 6/8 gives 24 / 8 = 3 divisions per bar. A denominator of
        // 0 throws ArithmeticException here.
        barNumberOfQuantizes = (division * timeSignatureNumerator) / timeSignatureDenominator;
        // Truncated to int: resolution 96 in 6/8 gives 72 clocks per bar, and the sequence length
        // is bar clocks times bars.
        barNumberOfClocks = (int)((float)resolution * timeSignatureNumerator / timeSignatureDenominator);

        sequenceNumberOfBeats = barNumberOfBeats * sequenceNumberOfBars;
        sequenceNumberOfDivision = barNumberOfQuantizes * sequenceNumberOfBars;
        sequenceNumberOfClock = barNumberOfClocks * sequenceNumberOfBars;


        // Resolution 96 with denominator 8 gives 12 clocks per beat; resolution 96 with division 4
        // gives 24 clocks per division below.
        beatNumberOfClocks = (int)((float)resolution / timeSignatureDenominator);
        // The count-in lasts one bar, with as many beats as the numerator and as many clocks as a
        // bar.
        startTempoNbBeats = timeSignatureNumerator;
        startTempoNumberOfClocks = barNumberOfClocks;
        divisionNumberOfClocks = (int)((float)resolution / division);



        // Fires on every recalculation, including each start() through initVars. The individual
        // setters fire their own callback after this one.
        if (changeListener != null) changeListener.onLengthChanged(timeSignatureNumerator, timeSignatureDenominator, resolution, sequenceNumberOfBars);
    }

    /**
     * Clears all notes currently being played by the arpeggiator and resets arpeggiator indices.
     */
    public void clearArpeggiatorPlayingNotes() {
        arpeggiatorPlayingNotes.clear();

        arpeggiatorCurrentNoteIndex = -1;
        arpeggiatorLastNote = -1;
        arpeggiatorOctave = 0;
    }

    /**
     * Marks playback as a continue rather than a start, so the "Continue" expanded event is sent.
     */
    public void continuePlaying() {
        // Positions are not reset. The continue event is raised on the next tick outside a
        // count-in, provided no start event was sent since the last stop().
        startType = START_TYPE_CONTINUE;
    }


    /**
     * Gets the index of the current arpeggiator note.
     * @return The current note index.
     */
    public int getArpeggiatorCurrentNoteIndex() {
        return arpeggiatorCurrentNoteIndex;
    }

    /**
     * Gets the last note played by the arpeggiator.
     * @return The last note number.
     */
    public int getArpeggiatorLastNote() {
        return arpeggiatorLastNote;
    }

    /**
     * Gets the current arpeggiator octave.
     * @return The current octave.
     */
    public int getArpeggiatorOctave() {
        return arpeggiatorOctave;
    }

    /**
     * Gets the list of notes currently being played by the arpeggiator.
     * @return A list of MyNote objects.
     */
    public List<MyNote> getArpeggiatorPlayingNotes() {
        // Returns the internal list itself, so changes made through it change the arpeggiator
        // state.
        return arpeggiatorPlayingNotes;
    }

    /**
     * Gets the current arpeggiator quantization division.
     * This is an alias for getDivision() and is deprecated.
     * @return The quantization division.
     */
    @Deprecated
    public int getArpeggiatorQuantize() {
        return getDivision();
    }

    /**
     * Gets the index of the current beat within the current bar.
     * @return The beat index (0 to barNumberOfBeats-1).
     */
    public int getBarBeatIndex() {
        return barBeatIndex;
    }

    /**
     * Gets the index of the current clock event within the current bar.
     * @return The clock event index.
     */
    public int getBarClockEventsIndex() {
        return barClockEventsIndex;
    }

    /**
     * Gets the total number of beats in a single bar.
     * @return The number of beats.
     */
    public int getBarNumberOfBeats() {
        return barNumberOfBeats;
    }

    /**
     * Gets the total number of MIDI clocks in a single bar.
     * @return The number of clocks.
     */
    public int getBarNumberOfClocks() {
        return barNumberOfClocks;
    }

    /**
     * Gets the total number of quantization divisions in a single bar.
     * @return The number of divisions.
     */
    public int getBarNumberOfQuantizes() {
        return barNumberOfQuantizes;
    }

    /**
     * Gets the index of the current division within the current bar.
     * @return The division index (0 to barNumberOfQuantizes-1).
     */
    public int getBarQuantizeIndex() {
        return barQuantizeIndex;
    }

    /**
     * Gets the index of the current clock event within the current beat.
     * @return The clock event index.
     */
    public int getBeatClockEventsIndex() {
        return beatClockEventsIndex;
    }

    /**
     * Gets the total number of MIDI clocks in a single beat.
     * @return The number of clocks per beat.
     */
    public int getBeatNumberOfClocks() {
        return beatNumberOfClocks;
    }

    /**
     * Checks if the sequence has just wrapped back to its first clock, so it may be changed.
     * @return True if the sequence can be changed, false otherwise.
     */
    public boolean getCanChangeSequence() {
        return CanChangeSequence;
    }

    /**
     * Gets the current absolute clock index, counted from the start of the playback.
     * @return The current clock index.
     */
    public int getClockIndex() {
        return clockIndex;
    }

    /**
     * Checks if the "continue" expanded event has already been sent for the current playback session.
     * @return True if the event has been sent, false otherwise.
     */
    public boolean getContinueExpandedEventSent() {
        return continueExpandedEventSent;
    }

    /**
     * Gets the quantization division used for calculations (e.g., 4 for 16th notes).
     * @return The division.
     */
    public int getDivision() {
        return division;
    }

    /**
     * Gets the index of the current clock event within the current quantization division.
     * @return The clock event index.
     */
    public int getDivisionClockEventsIndex() {
        return divisionClockEventsIndex;
    }

    /**
     * Gets the number of MIDI clocks in a single quantization division.
     * @return The number of clocks per division.
     */
    public int getDivisionNumberOfClocks() {
        return divisionNumberOfClocks;
    }

    /**
     * Gets the resolution in Pulses Per Quarter Note (PPQN).
     * @return The resolution.
     */
    public int getResolution() {
        return resolution;
    }

    /**
     * Checks if the expanded event for "Continue" should be sent on the current clock tick.
     * @return True if the "Continue" event should be sent, false otherwise.
     */
    public boolean getSendContinueExpandedEvent() {
        return sendContinueExpandedEvent;
    }

    /**
     * Checks if the expanded event for "Start" should be sent on the current clock tick.
     * @return True if the "Start" event should be sent, false otherwise.
     */
    public boolean getSendStartExpandedEvent() {
        return sendStartExpandedEvent;
    }

    /**
     * Gets the current bar index within the entire sequence.
     * @return The bar index (0 to sequenceNumberOfBars-1).
     */
    public int getSequenceBarIndex() {
        return sequenceBarIndex;
    }

    /**
     * Gets the current beat index within the entire sequence.
     * @return The beat index (0 to sequenceNumberOfBeats-1).
     */
    public int getSequenceBeatIndex() {
        return sequenceBeatIndex;
    }

    /**
     * Gets the current clock index within the entire sequence.
     * @return The clock index (0 to sequenceNumberOfClock-1).
     */
    public int getSequenceClockEventsIndex() {
        return sequenceClockEventsIndex;
    }

    /**
     * Gets the total number of bars in the configured sequence.
     * @return The number of bars.
     */
    public int getSequenceNumberOfBars() {
        return sequenceNumberOfBars;
    }

    /**
     * Gets the total number of beats in the entire sequence.
     * @return The total number of beats.
     */
    public int getSequenceNumberOfBeats() {
        return sequenceNumberOfBeats;
    }

    /**
     * Gets the total number of MIDI clocks in the entire sequence.
     * @return The total number of clocks.
     */
    public int getSequenceNumberOfClock() {
        return sequenceNumberOfClock;
    }

    /**
     * Gets the total number of quantization divisions in the entire sequence.
     * @return The total number of divisions.
     */
    public int getSequenceNumberOfDivision() {
        return sequenceNumberOfDivision;
    }

    /**
     * Gets the current quantization division index within the entire sequence.
     * @return The division index (0 to sequenceNumberOfDivision-1).
     */
    public int getSequenceQuantizeIndex() {
        return sequenceQuantizeIndex;
    }

    /**
     * Gets the quantized clock index within the entire sequence, based on the division.
     * @return The quantized clock index.
     */
    public int getSequenceQuantizedClockEventsIndex() {
        return sequenceQuantizedClockEventsIndex;
    }

    /**
     * Checks if the expanded event for "Start" has already been sent for the current playback session.
     * @return True if the event has been sent, false otherwise.
     */
    public boolean getStartExpandedEventSent() {
        return startExpandedEventSent;
    }

    /**
     * Checks if a start tempo countdown is currently active.
     * @return True if the start tempo countdown is active, false otherwise.
     */
    public boolean getStartTempo() {
        return startTempo;
    }

    /**
     * Gets the current beat count during the start tempo countdown.
     * @return The current beat count.
     */
    public int getStartTempoBeatCpt() {
        return startTempoBeatCpt;
    }

    /**
     * Gets the current clock index during the start tempo countdown.
     * @return The current clock index.
     */
    public int getStartTempoClockIndex() {
        return startTempoClockIndex;
    }

    /**
     * Gets the number of beats for the start tempo countdown.
     * @return The number of beats.
     */
    public int getStartTempoNbBeats() {
        return startTempoNbBeats;
    }

    /**
     * Gets the total number of clocks for the start tempo countdown.
     * @return The total number of clocks.
     */
    public int getStartTempoNumberOfClocks() {
        return startTempoNumberOfClocks;
    }

    /**
     * Nearest division boundary of the count-in clock within one bar. It is -1 before the first
     * count-in tick and after the count-in or stop().
     */
    public int getStartTempoQuantizedClockIndex() {
        return startTempoQuantizedClockIndex;
    }

    /**
     * Gets the time signature denominator.
     * @return The denominator.
     */
    public int getTimeSignatureDenominator() {
        return timeSignatureDenominator;
    }

    /**
     * Gets the time signature numerator.
     * @return The numerator.
     */
    public int getTimeSignatureNumerator() {
        return timeSignatureNumerator;
    }

    /**
     * Triggers the processing for the next MIDI clock tick.
     * This method updates all indices and timing calculations.
     */
    public void nextClock() {
        nextClockRefreshVars();


        // Nothing is raised during the count-in, so the event lands on the first sequence tick.
        if (!startTempo) {
            if (startType == START_TYPE_START) {
                // sendStartExpandedEvent is true for exactly one call. It is set on the first tick
                // outside a count-in, then cleared on the next tick and latched as sent, and
                // nothing changes until stop() or start() clear startExpandedEventSent.
                if (sendStartExpandedEvent == false) {
                    if (startExpandedEventSent == false) sendStartExpandedEvent = true;
                } else {
                    sendStartExpandedEvent = false;
                    startExpandedEventSent = true;
                }
            } else if (startType == START_TYPE_CONTINUE) {
                if (sendContinueExpandedEvent == false) {
                    // A continue event is raised only if no start event was sent since the last
                    // stop(), and it follows the same one-tick pattern.
                    if (startExpandedEventSent == false && continueExpandedEventSent == false) sendContinueExpandedEvent = true;
                } else {
                    sendContinueExpandedEvent = false;
                    continueExpandedEventSent = true;
                }
            }
        }


    }

    /**
     * Quantizes a clock value to the nearest division interval.
     *
     * @param clock             The clock value to quantize.
     * @param numberOfClock     The number of clocks in a quantization division.
     * @param sequenceNumberOfClock The total number of clocks in the sequence.
     * @return The quantized clock value.
     */
    int quantize(int clock, int numberOfClock, int sequenceNumberOfClock) {
        // Negative clocks, such as the -1 held before the first tick or during the count-in, are
        // returned unchanged. A remainder of at least half a division rounds up, so with 24-clock
        // divisions clock 50 becomes 48 and clock 60 becomes 72. A round-up past the last clock
        // wraps to 0; in a 384-clock sequence, clock 380 gives 0. numberOfClock must not be 0, or
        // the modulo throws ArithmeticException.
        if (clock >= 0) {
            int remainder = clock % numberOfClock;
            if (remainder < (numberOfClock / 2)) {
                clock -= remainder;
            } else {
                clock += numberOfClock - remainder;
                if (clock > sequenceNumberOfClock - 1) clock = 0;
            }
        }
        return clock;
    }

    /**
     * Removes a note from the list of arpeggiator playing notes.
     *
     * @param channel The MIDI channel of the note.
     * @param note    The MIDI note number.
     */
    public void removeArpeggiatorPlayingNotes(int channel, int note) {

        int indexNote = -1;

        // Looking for the note
        for (int i=0;i<arpeggiatorPlayingNotes.size();i++) {
            if (arpeggiatorPlayingNotes.get(i).Channel == channel && arpeggiatorPlayingNotes.get(i).Note == note)
                indexNote = i;
        }

        // Remove the note
        if (indexNote>=0) {
            // Removing a pair that is not held does nothing. When the list becomes empty, the
            // position and octave go back to -1, as in the first-note case of
            // addArpeggiatorPlayingNotes.
            arpeggiatorPlayingNotes.remove(indexNote);

            if (arpeggiatorPlayingNotes.size()==0) {
                arpeggiatorCurrentNoteIndex = -1;
                arpeggiatorOctave = -1;
            }
        }

    }

    /**
     * Sets the arpeggiator's quantization division. This is an alias for setDivision() and is deprecated.
     *
     * @param divisionRythmic The new division.
     */
    @Deprecated
    public void setArpeggiatorQuantize(int divisionRythmic) {
        setDivision(divisionRythmic);
    }

    /**
     * Updates the core sequencer settings.
     * @deprecated Use the individual setters instead.
     *
     * @param resolution The resolution in Pulses Per Quarter Note (PPQN).
     * @param timeSignatureNumerator The time signature numerator.
     * @param timeSignatureDenominator The time signature denominator.
     * @param sequenceNumberOfBars The total number of bars in the sequence.
     */
    @Deprecated
    public void setCurrentInfo(int resolution, int timeSignatureNumerator, int timeSignatureDenominator, int sequenceNumberOfBars) {

        // If the old sequence is on its last clock, positions are rewound to -1 so the next tick
        // starts the new sequence at 0. Otherwise (last + 1) modulo the new length applies, which
        // is non-zero when the sequence grows: with 383 and a new length of 768, it gives 384.
        if (sequenceClockEventsIndex == sequenceNumberOfClock - 1) {
            sequenceClockEventsIndex = -1;
            sequenceQuantizedClockEventsIndex = -1;
            barClockEventsIndex = -1;
            sequenceBeatIndex = 0;
            sequenceQuantizeIndex = 0;
            barBeatIndex = 0;
            barQuantizeIndex = 0;
        }

        this.resolution = resolution;
        this.timeSignatureNumerator = timeSignatureNumerator;
        this.timeSignatureDenominator = timeSignatureDenominator;
        this.sequenceNumberOfBars = sequenceNumberOfBars;

        // Only onLengthChanged is fired here, none of the per-field callbacks.
        calculateSettingsVars();



    }

    /**
     * Sets the quantization division used by the sequencer.
     * @param division The new division (e.g., 4 for 16th notes).
     */
    public void setDivision(int division) {
        this.division = division;
        calculateSettingsVars();
        if (changeListener != null) changeListener.onDivisionChanged(division);

    }

    /**
     * Sets a listener to receive callbacks for state changes.
     * @param changeListener The listener to register.
     */
    public void setOnChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }


    /**
     * Sets the resolution in Pulses Per Quarter Note (PPQN).
     * @deprecated
     * @param resolution The new resolution.
     */
    @Deprecated
    public void setResolution(int resolution) {
        this.resolution = resolution;
        calculateSettingsVars();
        if (changeListener != null) changeListener.OnResolutionChanged(this.resolution);
    }

    /**
     * Sets the total number of bars for the sequence.
     * @param sequenceNumberOfBars The number of bars.
     */
    public void setSequenceNumberOfBars(int sequenceNumberOfBars) {
        this.sequenceNumberOfBars = sequenceNumberOfBars;
        calculateSettingsVars();
        if (changeListener != null) changeListener.OnNumberOfBarsChanged(this.sequenceNumberOfBars);
    }

    /**
     * Enables or disables a count-in tempo before the sequence starts.
     * @param startTempo True to enable the count-in, false to disable it.
     */
    public void setStartTempo(boolean startTempo) {
        this.startTempo = startTempo;
        // Resets the beat counter so a count-in always runs the full startTempoNbBeats. The
        // count-in clock itself is reset only by initVars, stop() or the end of a count-in.
        startTempoBeatCpt = 0;
    }

    /**
     * Sets the time signature denominator.
     * @param timeSignatureDenominator The new denominator.
     */
    public void setTimeSignatureDenominator(int timeSignatureDenominator) {
        this.timeSignatureDenominator = timeSignatureDenominator;
        calculateSettingsVars();

        if (changeListener != null) changeListener.OnDenominatorChanged(this.timeSignatureDenominator);
    }

    /**
     * Sets the time signature numerator.
     * @param timeSignatureNumerator The new numerator.
     */
    public void setTimeSignatureNumerator(int timeSignatureNumerator) {
        this.timeSignatureNumerator = timeSignatureNumerator;
        calculateSettingsVars();
        if (changeListener != null) changeListener.OnNumeratorChanged(this.timeSignatureNumerator);
    }

    /**
     * Starts the clock from the beginning.
     *
     * @param startTempo True to initiate a count-in tempo, false to start immediately.
     */
    public void start(boolean startTempo) {
        startType = START_TYPE_START;
        // initVars rewinds all positions and clears the start-sent flag, so the start event fires
        // again on the first tick after any count-in.
        initVars();
        setStartTempo(startTempo);
    }

    /**
     * Stops the clock, clearing the expanded event flags and the start tempo countdown state.
     */
    public void stop() {
        // Positions and startType are left untouched, so a later continuePlaying() resumes from
        // where the clock stopped.
        sendStartExpandedEvent = false;
        startExpandedEventSent = false;
        sendContinueExpandedEvent = false;
        continueExpandedEventSent = false;
        startTempo = false;
        startTempoBeatCpt = 0;
        startTempoClockIndex = -1;
        startTempoQuantizedClockIndex = -1;
    }
}
