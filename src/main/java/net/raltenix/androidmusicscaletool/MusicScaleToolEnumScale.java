/*
 * Nine chords and seven scales, each with a fixed set of intervals, a flag that separates the two
 * groups, a display title and a label pattern. Every array starts at 0, rises strictly and stays
 * within 0 to 11. A label is made by formatting templateString with a root name:
 * CHORD_HALF_DIMINISHED_SEVENTH with "B" gives "Bm7b5", and SCALE_BLUES with "E" gives "E blues".
 * A chord and a scale can share a title, as both majors share "Major", so the title alone does not
 * tell them apart.
 */
package net.raltenix.androidmusicscaletool;

/**
 * Chords and scales as intervals in semitones from the root. templateString is a String.format
 * pattern whose %s is the root note name.
 */
public enum MusicScaleToolEnumScale {
    CHORD_MAJOR(new int[]{0, 4, 7}, true, "Major", "%s"),
    CHORD_MINOR(new int[]{0, 3, 7}, true, "Minor", "%sm"),
    CHORD_DIMINISHED(new int[]{0, 3, 6}, true, "Diminished", "%sdim"),
    CHORD_AUGMENTED(new int[]{0, 4, 8}, true, "Augmented", "%saug"),
    CHORD_MAJOR_SEVENTH(new int[]{0, 4, 7, 11}, true, "Major seventh", "%smaj7"),
    CHORD_DOMINANT_SEVENTH(new int[]{0, 4, 7, 10}, true, "Dominant seventh", "%s7"),
    CHORD_MINOR_SEVENTH(new int[]{0, 3, 7, 10}, true, "Minor seventh", "%sm7"),
    CHORD_HALF_DIMINISHED_SEVENTH(new int[]{0, 3, 6, 10}, true, "Half-diminished seventh", "%sm7b5"),
    CHORD_DIMINISHED_SEVENTH(new int[]{0, 3, 6, 9}, true, "Diminished seventh", "%sdim7"),
    SCALE_MAJOR(new int[]{0, 2, 4, 5, 7, 9, 11}, false, "Major", "%s major"),
    SCALE_NATURAL_MINOR(new int[]{0, 2, 3, 5, 7, 8, 10}, false, "Natural minor", "%s minor"),
    SCALE_HARMONIC_MINOR(new int[]{0, 2, 3, 5, 7, 8, 11}, false, "Harmonic minor", "%s harmonic minor"),
    SCALE_MELODIC_MINOR(new int[]{0, 2, 3, 5, 7, 9, 11}, false, "Melodic minor", "%s melodic minor"),
    SCALE_MAJOR_PENTATONIC(new int[]{0, 2, 4, 7, 9}, false, "Major pentatonic", "%s major pentatonic"),
    SCALE_MINOR_PENTATONIC(new int[]{0, 3, 5, 7, 10}, false, "Minor pentatonic", "%s minor pentatonic"),
    SCALE_BLUES(new int[]{0, 3, 5, 6, 7, 10}, false, "Blues", "%s blues");

    /**
     * The array is stored as given and the field is public, so writing into it changes that
     * constant for every reader.
     */
    public final int[] intervals;
    public final boolean isChord;
    public final String title;
    public final String templateString;

    MusicScaleToolEnumScale(int[] intervals, boolean isChord, String title, String templateString) {
        this.intervals = intervals;
        this.isChord = isChord;
        this.title = title;
        this.templateString = templateString;
    }
}
