/*
 * Asks the user before finishing an activity when quit confirmation is enabled in the default
 * shared preferences, and otherwise finishes at once. quitConfirm delegates to showQuitConfirm,
 * which builds an alert dialog with a remember checkbox. Quitting with the box checked turns the
 * preference off, so later calls finish without asking. Cancel only dismisses the dialog.
 */
package net.raltenix.quit_confirm

import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.View
import android.widget.CheckBox

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

object QuitConfirmHelper {

    private fun showQuitConfirm(activity: FragmentActivity?) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

        // A missing preference reads as false, so the activity finishes immediately unless
        // confirmation was explicitly enabled.
        if (!sharedPreferences.getBoolean(activity?.getString(R.string.prefs_quit_confirm_enable), false)) {
            activity?.finish()
            return
        }

        activity?.let {activity->

            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            builder.setTitle(activity.getString(R.string.quit_confirm_message))
            val dialogView = View.inflate(activity, R.layout.dialog_quit_confirm, null)
            // If the inflated layout lacks rememberCheckBox, the box stays null and quitting never
            // changes the preference.
            val rememberCheckBox: CheckBox? = if (dialogView != null) {
                dialogView.findViewById(R.id.rememberCheckBox)
            } else {
                null
            }
            builder.setView(dialogView)

            // A back press dismisses the dialog and keeps the activity open, just as Cancel does.
            builder.setCancelable(true)

            builder.setPositiveButton(
                activity.getString(R.string.quit_confirm_quit),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        if (rememberCheckBox != null) {
                            if (rememberCheckBox.isChecked) {
                                val editor = sharedPreferences.edit()
                                editor.putBoolean(activity.getString(R.string.prefs_quit_confirm_enable), false)
                                // apply updates the in-memory preferences at once and writes to
                                // disk in the background, so the finish that follows does not wait
                                // on the write.
                                editor.apply()
                            }
                        }
                        dialog.dismiss()
                        activity.finish()
                    }
                })

            builder.setNegativeButton(
                activity.getString(R.string.quit_confirm_cancel),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })

            val dialog = builder.create()
            dialog.show()
        }
    }

    fun quitConfirm(activity: FragmentActivity?) {
        showQuitConfirm(activity)
    }
}
