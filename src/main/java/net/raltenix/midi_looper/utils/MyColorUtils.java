/*
 * Adjusts packed ARGB colours channel by channel, keeping alpha except in setAlpha. darken
 * multiplies red, green and blue by fraction, lighten divides them by 1 - fraction, and each
 * result is capped at 255. setAlpha scales only the alpha.
 */
package net.raltenix.midi_looper.utils;

import android.graphics.Color;

public class MyColorUtils {

    public static int darken(int color, float fraction) {
        // A fraction below 1 darkens; e.g. red 200 with 0.5 gives 100.
        int red = (int) (Color.red(color) * fraction);
        int green = (int) (Color.green(color) * fraction);
        int blue = (int) (Color.blue(color) * fraction);
        return Color.argb(Color.alpha(color), Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    /**
     * Increases brightness of a color. {@code fraction} should be within the [0.0 - 1.0] range.
     */
    public static int lighten(int color, float fraction) {
        // Example: red 100 with 0.5 gives 200, and 200 with 0.8 gives 1000, capped to 255.
        // Fraction 1 gives float infinity, which casts to Integer.MAX_VALUE and is capped the same
        // way.
        int red = (int) (Color.red(color) / (1.0f - fraction));
        int green = (int) (Color.green(color) / (1.0f - fraction));
        int blue = (int) (Color.blue(color) / (1.0f - fraction));
        return Color.argb(Color.alpha(color), Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    public static int setAlpha(int color, float fraction) {
        // Truncates; alpha 255 with fraction 0.5 gives 127.
        int Alpha = (int) (Color.alpha(color) * fraction);
        int Red = Color.red(color);
        int Green = Color.green(color);
        int Blue = Color.blue(color);
        return Color.argb(Alpha, Red, Green, Blue);
    }

}
