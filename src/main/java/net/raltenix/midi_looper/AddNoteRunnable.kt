/*
 * Notifies the looper fragment of an added note; nothing happens when no fragment has that tag.
 */
package net.raltenix.midi_looper

class AddNoteRunnable(private val listener: MainActivityMidiProjectUpdateListener) : Runnable {

    override fun run() {
        val looperFragment = listener.activity.supportFragmentManager.findFragmentByTag("looper_fragment") as LooperFragment?
        looperFragment?.onAddNote()
    }
}
