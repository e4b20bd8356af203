/*
 * Toggles the app between forced dark and forced light themes. The new mode is saved in the
 * default shared preferences and applied through AppCompatDelegate.
 */
package net.raltenix.midi_looper.utils

import android.content.Context

import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager

import net.raltenix.midi_looper.MyApplication
import net.raltenix.midi_looper.R

object NightModeUtils {
    /**
     * A null context makes the call do nothing.
     */
    fun switchNightTheme(context: Context?) {
        if (context != null) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val currentMode = sharedPreferences.getInt(context.getString(R.string.prefs_mode_night), MyApplication.DEFAULT_NIGHT_MODE)
            // The mode only toggles between YES and NO. An unset value is the mode the app starts in
            // (MyApplication.DEFAULT_NIGHT_MODE).
            val newMode = if (currentMode == AppCompatDelegate.MODE_NIGHT_NO) {
                AppCompatDelegate.MODE_NIGHT_YES
            } else {
                // Any stored mode other than MODE_NIGHT_NO, such as a follow-system value,
                // switches to NO.
                AppCompatDelegate.MODE_NIGHT_NO
            }
            // The mode is saved before it is applied, so the stored preference matches the theme
            // now in use.
            sharedPreferences.edit().putInt(context.getString(R.string.prefs_mode_night),newMode ).apply()
            AppCompatDelegate.setDefaultNightMode(newMode)
        }
    }
}
