/*
 * Shows a small export menu with a close button and one button for each output format: MIDI, WAV
 * and OGG. Each format button passes the activity and its own storage-permission request code from
 * MainActivity to FragmentsUtils, which opens that format's export screen, and then closes this
 * dialog. All listeners are attached in onCreateDialog directly on the freshly inflated view, so
 * no view is kept in a field.
 */
package net.raltenix.midi_looper

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatDialogFragment
import net.raltenix.midi_looper.utils.FragmentsUtils

class ExportDialogFragment : AppCompatDialogFragment() {

    private var mActivity: MainActivity? = null

    companion object {
        const val TAG = "export_dialog_fragment"

        fun newInstance(): ExportDialogFragment {
            val fragment = ExportDialogFragment()
            // The arguments bundle stays empty because the dialog takes no input.
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Cast once here and then handed to FragmentsUtils by every format button.
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialogBuilder = AlertDialog.Builder(activity)

        val rootView = View.inflate(activity, R.layout.dialog_fragment_export, null)

        alertDialogBuilder.setView(rootView)

        val alertDialog = alertDialogBuilder.create()

        // closeImageButton

        val closeImageButton = rootView.findViewById(R.id.closeImageButton) as ImageButton?

        closeImageButton?.setOnClickListener {
            dismiss()
        }

        // exportMidiButton

        val exportMidiButton = rootView.findViewById(R.id.exportMidiButton) as Button?

        exportMidiButton?.setOnClickListener {
            // The three format buttons differ only in the helper they call and the request code
            // they pass.
            FragmentsUtils.showExportMidiFragment(
                mActivity,
                MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_MIDI
            )
            // Dismissed right after the export screen is requested, so the menu does not stay open
            // behind it.
            dismiss()
        }

        // exportWavButton

        val exportWavButton = rootView.findViewById(R.id.exportWavButton) as Button?

        exportWavButton?.setOnClickListener {
            FragmentsUtils.showExportWavFragment(
                mActivity,
                MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_WAV
            )
            dismiss()
        }

        // exportOggButton

        val exportOggButton = rootView.findViewById(R.id.exportOggButton) as Button?

        exportOggButton?.setOnClickListener {
            FragmentsUtils.showExportOggFragment(
                mActivity!!,
                MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_OGG
            )
            dismiss()
        }

        return alertDialog
    }
}
