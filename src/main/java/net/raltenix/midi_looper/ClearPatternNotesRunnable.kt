/*
 * After the notes of one note value are cleared from a pattern, redraws that row in the pattern
 * and grid screens, informs the clear-pattern dialog and shows a confirmation toast.
 */
package net.raltenix.midi_looper

import android.view.Gravity
import android.widget.Toast

class ClearPatternNotesRunnable(private val listener: MainActivityMidiProjectUpdateListener, private val noteValue: Int) : Runnable {

    override fun run() {
        val patternFragment = listener.activity.supportFragmentManager.findFragmentByTag("pattern_fragment") as PatternFragment?
        patternFragment?.refreshRowNotes(noteValue)
        val gridFragment = listener.activity.supportFragmentManager.findFragmentByTag("grid_fragment") as GridFragment?
        gridFragment?.refreshRowNotes(noteValue)
        val fragment = listener.activity.supportFragmentManager.findFragmentByTag("clear_pattern_dialog_fragment") as ClearPatternDialogFragment?
        fragment?.onClearPatternNotes()
        // The toast is shown even when none of the three screens was found.
        val toast = Toast.makeText(listener.activity, listener.activity.getString(R.string.note_removed_from_pattern), Toast.LENGTH_SHORT)
        // Centres it with no offset.
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
