package net.raltenix.androidmusicscaletool;

/**
 * Note naming conventions; MusicScaleToolEnumNote titles use the English one.
 */
public enum MusicScaleToolEnumNoteLocale {
    ENGLISH
}
