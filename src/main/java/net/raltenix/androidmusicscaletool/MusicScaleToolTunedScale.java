package net.raltenix.androidmusicscaletool;

/**
 * A chord or scale from MusicScaleToolEnumScale placed on a root note (pitch class 0 to 11).
 * templateLabelShort is the scale's String.format pattern; its %s takes the root note name.
 */
public class MusicScaleToolTunedScale {

    public int rootNote;
    public int[] intervals;
    public boolean isChord;
    public String title;
    public String templateLabelShort;

    public MusicScaleToolTunedScale(int rootNote, int[] intervals, boolean isChord, String title, String templateString) {
        this.rootNote = rootNote;
        this.intervals = intervals;
        this.isChord = isChord;
        this.title = title;
        this.templateLabelShort = templateString;
    }
}
