package net.raltenix.androidmusicscaletool;

/**
 * The 12 degrees above a root; the ordinal is the interval in semitones.
 */
public enum MusicScaleToolEnumModes {
    I("I"),
    FLAT_II("bII"),
    II("II"),
    FLAT_III("bIII"),
    III("III"),
    IV("IV"),
    SHARP_IV("#IV"),
    V("V"),
    FLAT_VI("bVI"),
    VI("VI"),
    FLAT_VII("bVII"),
    VII("VII");

    public final String titleRoman;

    MusicScaleToolEnumModes(String titleRoman) {
        this.titleRoman = titleRoman;
    }
}
