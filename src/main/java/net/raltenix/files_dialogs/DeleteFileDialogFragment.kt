/*
 * Asks about one file and deletes it when the delete button is pressed. newInstance puts the path
 * in the arguments, onCreate turns it into a File, and onCreateDialog shows the file's name and
 * wires the delete and close buttons. A listener set through setDeleteListener before a click is
 * told the outcome; without one, the toasts still show.
 */
package net.raltenix.files_dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import java.io.File

class DeleteFileDialogFragment : DialogFragment() {
    /**
     * Receives the outcome of delete and the file path on every click of the delete button.
     */
    interface DeleteFileDialogFragmentDeleteListener {
        fun onFileDeleted(fileDeleted: Boolean, path: String?)
    }

    companion object {
        private const val ARG_FILE_PATH = "filePath"
        const val TAG = "delete_file_dialog_fragment"

        /**
         * The path lives in the arguments Bundle, so it is restored with the fragment; the
         * listener is only a field and has to be set again on a new instance.
         */
        fun newInstance(filePath: String?): DeleteFileDialogFragment {
            val fragment = DeleteFileDialogFragment()
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)
            fragment.arguments = args
            return fragment
        }
    }

    private var file: File? = null
    private var listener: DeleteFileDialogFragmentDeleteListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getString(ARG_FILE_PATH)?.let { file = File(it) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(this.activity)
        val rootView = View.inflate(this.activity, R.layout.dialog_fragment_delete_file, null) as ViewGroup
        builder.setView(rootView)
        val dialog = builder.create()
        dialog.setTitle("Delete")
        rootView.findViewById<TextView>(R.id.fileNameTextView)?.text = file?.name
        rootView.findViewById<View>(R.id.deleteButton)?.setOnClickListener {
            // With no file, the Elvis operator gives false, so the click reports failure with a
            // null path; delete itself returns false rather than throwing when it cannot remove
            // the file.
            val fileDeleted = file?.delete() ?: false
            // As in the rename dialog, the listener is told first and a failure keeps the dialog open.
            listener?.onFileDeleted(fileDeleted, file?.path)
            if (fileDeleted) {
                Toast.makeText(this.activity, "File deleted", Toast.LENGTH_LONG).show()
                dismiss()
            } else {
                Toast.makeText(this.activity, "File not deleted", Toast.LENGTH_LONG).show()
            }
        }
        rootView.findViewById<View>(R.id.closeButton)?.setOnClickListener {
            dismiss()
        }
        return dialog
    }

    fun setDeleteListener(deleteListener: DeleteFileDialogFragmentDeleteListener) {
        listener = deleteListener
    }
}
