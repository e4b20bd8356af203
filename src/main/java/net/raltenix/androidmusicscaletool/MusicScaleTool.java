package net.raltenix.androidmusicscaletool;

import java.util.ArrayList;

public class MusicScaleTool {

    /**
     * Each value is followed by ", ", including the last, so {1, 2} gives "{1, 2, }" and an empty
     * array gives "{}".
     */
    public static String arrayToString(int[] a) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (int i : a) {
            sb.append("" + i + ", ");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Same layout as the int version: {true} gives "{true, }".
     */
    public static String arrayToString(boolean[] a) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (boolean i : a) {
            sb.append("" + (i ? "true" : "false") + ", ");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * To calculate if all given notes which are on are contained in given Scale
     */
    public static boolean checkNotesAreContainedInScale(boolean[] _currentNotesTobeCompared, MusicScaleToolTunedScale _scaleToComparewith) {

        // Starts true, so a mask with no notes on counts as contained in every scale. The loop
        // stops at the first on note outside the scale. Example for the tuning below: with
        // rootNote 2, index 0 maps to note count minus 2, wrapping below the root to the top.
        boolean isNotesContainedInScale = true;

        // Each semitone note check
        for (int i = 0; i < _currentNotesTobeCompared.length && isNotesContainedInScale; i++) {
            // Calculating per note index tuned by root note
            // Add the note count to avoid negative number
            int tuned_note = (i - _scaleToComparewith.rootNote + MusicScaleToolEnumNote.values().length) % MusicScaleToolEnumNote.values().length;

            // Is current note on ?
            if (_currentNotesTobeCompared[i]) {
                // And not contained on scale intervals
                if (intContains(_scaleToComparewith.intervals, tuned_note) == false) {
                    // Besides the result, this also ends the loop through its condition.
                    isNotesContainedInScale = false;
                }
            }
        }
        return isNotesContainedInScale;
    }


    /**
     * To calculate if given Notes contains given Scale
     */
    public static boolean checkNotesContainsScale(boolean[] _currentNotes, MusicScaleToolTunedScale _scaleToComparewith) {


        // Starts true, so a scale with no intervals matches any mask. The mask needs at least as
        // many entries as MusicScaleToolEnumNote has values, since each index is reduced modulo
        // that count.
        boolean _isMatchingScale = true;

        // Compare only if intervals
        for (int i = 0; i < _scaleToComparewith.intervals.length && _isMatchingScale; i++) {


            // Calculating per note index tuned by root note
            // Add the note count to avoid negative number
            int _note_index = (_scaleToComparewith.intervals[i] + _scaleToComparewith.rootNote + MusicScaleToolEnumNote.values().length) % MusicScaleToolEnumNote.values().length;

            // Each interval note check
            if (_currentNotes[_note_index] == false) {

                // Set false
                _isMatchingScale = false;
            }
        }

        return _isMatchingScale;
    }

    /**
     * To calculate if given Notes equals given Scale
     */
    public static boolean checkNotesEqualsScale(boolean[] _currentNotes, MusicScaleToolTunedScale _scaleToComparewith) {


        // Exact match requires both directions: every on note lies in the scale and every off note
        // lies outside it. Only the first _currentNotes.length notes are compared.
        boolean _isMatchingScale = true;

        // Each semitone note check
        for (int i = 0; i < _currentNotes.length && _isMatchingScale; i++) {

            // Calculating per note index tuned by root note
            // Add the note count to avoid negative number
            int tuned_note = (i - _scaleToComparewith.rootNote + MusicScaleToolEnumNote.values().length) % MusicScaleToolEnumNote.values().length;

            // Is current note on ?
            if (_currentNotes[i]) {
                // And not contained on scale intervals
                if (intContains(_scaleToComparewith.intervals, tuned_note) == false) {

                    // Set false
                    _isMatchingScale = false;
                }
            } else {
                // And contained on scale intervals
                if (intContains(_scaleToComparewith.intervals, tuned_note) == true) {
                    // Set false
                    _isMatchingScale = false;
                }
            }
        }

        return _isMatchingScale;
    }


    /**
     * To get all matching Scales based on Current Mask Notes
     * by selected match type (1: containing notes, 2: contained in notes, otherwise exact match)
     */
    public static ArrayList<MusicScaleToolTunedScale> getMatchingScales(boolean[] _currentNotes, int matchType) {
        // Check matching type
        switch (matchType) {
            // Returns scales that hold every note that is on, possibly with more.
            case 1:
                // Looking at same notes or wider for _currentNotes (Contains Notes Scales)
                return getScalesContainingNotes(_currentNotes);
            // Returns scales whose notes are all on, possibly with more notes on.
            case 2:
                // Looking at same notes or narrower for _currentNotes (Contained Notes Scales)
                return getScalesContainedInNotes(_currentNotes);
            // Any value other than 1 or 2 falls back to exact matching.
            default:
                // Calculate scales which are exactly the same by _currentNotes
                return getScales(_currentNotes);
        }

    }

    /**
     * To get all Scales which are exactly the same as Current Mask Notes
     */
    public static ArrayList<MusicScaleToolTunedScale> getScales(boolean[] _currentNotes) {

        // Scales to be gotten
        ArrayList<MusicScaleToolTunedScale> _foundScales = new ArrayList<MusicScaleToolTunedScale>();

        // For each available scales index
        for (int i = 0; i < MusicScaleToolEnumScale.values().length; i++) {

            // Results follow enum order, then root note ascending. One mask can match several
            // scale and root pairs.
            MusicScaleToolEnumScale _scaleModel = MusicScaleToolEnumScale.values()[i];

            // For each root note
            for (int e = 0; e < MusicScaleToolEnumNote.values().length; e++) {

                MusicScaleToolTunedScale _scaleByRootNote = new MusicScaleToolTunedScale(e, _scaleModel.intervals, _scaleModel.isChord, _scaleModel.title, _scaleModel.templateString);

                if (checkNotesEqualsScale(_currentNotes, _scaleByRootNote)) {
                    _foundScales.add(_scaleByRootNote);
                }
            }
        }

        return _foundScales;

    }


    /**
     * Getting the scales which are contained in Current Notes
     * After apply tuned root per root notes
     */
    public static ArrayList<MusicScaleToolTunedScale> getScalesContainedInNotes(boolean[] _currentNotes) {
        // Scales to be gotten
        ArrayList<MusicScaleToolTunedScale> _foundScales = new ArrayList<MusicScaleToolTunedScale>();

        // For each available scales index
        for (int i = 0; i < MusicScaleToolEnumScale.values().length; i++) {

            MusicScaleToolEnumScale _scaleModel = MusicScaleToolEnumScale.values()[i];

            // Scales with no intervals are skipped, because checkNotesContainsScale would accept
            // them for any mask.
            if (_scaleModel.intervals.length > 0) {
                // For each root note
                for (int e = 0; e < MusicScaleToolEnumNote.values().length; e++) {

                    MusicScaleToolTunedScale _scaleByRootNote = new MusicScaleToolTunedScale(e, _scaleModel.intervals, _scaleModel.isChord, _scaleModel.title, _scaleModel.templateString);

                    if (checkNotesContainsScale(_currentNotes, _scaleByRootNote)) {
                        _foundScales.add(_scaleByRootNote);
                    }
                }
            }

        }
        return _foundScales;

    }


    /**
     * Getting the scales which contains the Current Notes
     * After apply tuned root per root notes
     */
    public static ArrayList<MusicScaleToolTunedScale> getScalesContainingNotes(boolean[] _currentNotes) {


        // Scales to be gotten
        ArrayList<MusicScaleToolTunedScale> _foundScales = new ArrayList<MusicScaleToolTunedScale>();

        // With no note on, checkNotesAreContainedInScale is true for every scale at every root.
        // This flag makes that case return an empty list instead.
        boolean hasNotes = false;
        // Avoid the case when no notes for current notes
        for (boolean _currentNote : _currentNotes) {
            if (_currentNote) {
                hasNotes = true;
            }
        }
        // Search for if has notes
        if (hasNotes) {

            // For each available scales index
            for (int i = 0; i < MusicScaleToolEnumScale.values().length; i++) {

                MusicScaleToolEnumScale _scaleModel = MusicScaleToolEnumScale.values()[i];

                // For each root note
                for (int e = 0; e < MusicScaleToolEnumNote.values().length; e++) {

                    MusicScaleToolTunedScale _scaleByRootNote = new MusicScaleToolTunedScale(e, _scaleModel.intervals, _scaleModel.isChord, _scaleModel.title, _scaleModel.templateString);

                    if (checkNotesAreContainedInScale(_currentNotes, _scaleByRootNote)) {
                        _foundScales.add(_scaleByRootNote);
                    }
                }

            }
        }

        return _foundScales;

    }


    /**
     * To calculate if a given integer is contained inside an array of integers
     */
    public static boolean intContains(final int[] arr, final int val) {
        // Scans the whole array without early exit. An empty array gives false, and duplicates
        // make no difference.
        boolean flag = false;
        for (int x : arr) {
            if (x == val) {
                flag = true;
            }
        }
        return flag;
    }


}
