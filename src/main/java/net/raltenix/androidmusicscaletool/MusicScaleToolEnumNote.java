package net.raltenix.androidmusicscaletool;

/**
 * The 12 notes of the octave, from C; the ordinal is the pitch class.
 */
public enum MusicScaleToolEnumNote {
    C("C"),
    C_SHARP("C#"),
    D("D"),
    D_SHARP("D#"),
    E("E"),
    F("F"),
    F_SHARP("F#"),
    G("G"),
    G_SHARP("G#"),
    A("A"),
    A_SHARP("A#"),
    B("B");

    public final String title;

    MusicScaleToolEnumNote(String title) {
        this.title = title;
    }
}
