/*
 * A stateless click listener that closes whichever dialog reports the click.
 */
package net.raltenix.midi_looper

import android.content.DialogInterface

internal object SoundFontsDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
