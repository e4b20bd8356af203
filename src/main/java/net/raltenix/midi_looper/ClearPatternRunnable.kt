/*
 * Lets the clear-pattern dialog react to the whole pattern being cleared; nothing happens if it is
 * absent.
 */
package net.raltenix.midi_looper

class ClearPatternRunnable(private val listener: MainActivityMidiProjectUpdateListener) : Runnable {

    override fun run() {
        val fragment = listener.activity.supportFragmentManager.findFragmentByTag("clear_pattern_dialog_fragment") as ClearPatternDialogFragment?
        fragment?.onClearPattern()
    }
}
