package net.raltenix.general_midi_images_drum;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.ArrayList;

/**
 * Provides General MIDI drum image resources and integer array helpers
 */
public class GeneralMidiImagesDrumUtils {
    // Drawable resource ids of the GM drum image array
    public static ArrayList<Integer> getImageResourcesIds(Resources resources) {

        // To Hold drum Int resource Id
        final ArrayList<Integer> intDrumRes = new ArrayList<>();

        // The override id is ignored by getTypedArray, so 0 is passed.
        final TypedArray drawableDrumArray = getTypedArray(resources, R.array.gm_drawable_drum_array, 0);

        // An entry that is not a resource reference yields 0 through the default argument.
        for (int i = 0; i < drawableDrumArray.length(); i++) {
            // Store to ArrayList
            intDrumRes.add(drawableDrumArray.getResourceId(i, 0));
        }
        drawableDrumArray.recycle();

        // Order matches the entries of gm_drawable_drum_array.
        return intDrumRes;
    }

    // Get Resource integer array per its ID
    // Positive values of the overIntArrayResId array replace the values at the same index
    public static int[] getIntArray(Resources resources, int resIntArrayId, int overIntArrayResId) {
        // Resource integer array per its ID
        int[] initialIntArray = resources.getIntArray(resIntArrayId);
        // Only when an override array id is given
        if (overIntArrayResId > 0) {

            // Get override array
            int[] overIntegerArray = resources.getIntArray(overIntArrayResId);

            // Do overrides
            for (int i = 0; i < overIntegerArray.length; i++) {
                // Integer to override with
                int overInt = overIntegerArray[i];
                // We have an override ?
                if (i < initialIntArray.length && overInt > 0) {
                    // Do override
                    initialIntArray[i] = overInt;
                }
            }
        }
        // Example: base {5, 6, 7} with override {0, 9, 4, 8} gives {5, 9, 4}. The zero keeps the
        // base value, and the fourth override has no slot.
        return initialIntArray;
    }

    // TypedArray per its ID, the override array id is currently unused
    public static TypedArray getTypedArray(Resources resources, int intArrayResId, int overIntArrayResId) {
        // The second id has no effect; the array is returned as declared.
        return resources.obtainTypedArray(intArrayResId);
    }

}
