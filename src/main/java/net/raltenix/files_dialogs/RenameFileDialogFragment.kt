/*
 * Shows one file's name in an editable field, checks the name after every edit, and renames the
 * file inside its own parent directory when the rename button is pressed. onCreate reads the path
 * from the arguments, and onCreateDialog inflates the layout and then calls setupInputs.
 * setupInputs wires the text watcher to refreshInputs and the button to the rename itself. Any
 * listener set through setRenameListener hears about each attempt whose target did not already
 * exist, and the dialog dismisses itself only when the rename succeeds.
 */
package net.raltenix.files_dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import java.io.File

class RenameFileDialogFragment : DialogFragment() {
    interface RenameFileDialogFragmentRenameListener {
        fun onFileRenamed(fileRenamed: Boolean, path: String?)
    }

    companion object {
        private const val ARG_FILE_PATH = "filePath"
        const val TAG = "rename_file_dialog_fragment"
        fun newInstance(filePath: String?): RenameFileDialogFragment {
            val fragment = RenameFileDialogFragment()
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)
            fragment.arguments = args
            return fragment
        }
    }

    private var mActivity: FragmentActivity? = null
    private var file: File? = null
    private var rootView: ViewGroup? = null
    private var fileNameEditText: EditText? = null
    private var renameButton: View? = null
    private var listener: RenameFileDialogFragmentRenameListener? = null

    /**
     * Enables the button only for a non-empty name whose path in the same parent does not exist
     * yet. For /a/b.txt, typing "b.txt" resolves to the file's own path, so the button is disabled
     * with no error shown. Typing "c.txt" while /a/c.txt exists disables it and shows the
     * already-exists error.
     */
    private fun refreshInputs() {
        val text: String = fileNameEditText?.text.toString()
        if (text.isNotEmpty()) {
            val fileDestination = File(file?.parent + File.separator + fileNameEditText?.text.toString())
            if (!fileDestination.exists()) {
                renameButton?.isEnabled = true
                fileNameEditText?.error = null
            } else {
                renameButton?.isEnabled = false
                if (fileDestination.path != file?.path) fileNameEditText?.error = getString(R.string.file_dialog_file_already_exists) else fileNameEditText?.error = null
            }
        } else {
            renameButton?.isEnabled = false
            fileNameEditText?.error = getString(R.string.file_dialog_file_name_can_not_be_empty)
        }
    }

    private fun setupInputs() {
        fileNameEditText = rootView?.findViewById<EditText>(R.id.fileNameEditText)
        val fileName = file?.name
        fileNameEditText?.setText(fileName)
        // Places the cursor before the last dot so the extension is left alone. For
        // "report.tar.gz" the cursor lands at index 10, before ".gz", and a name with no dot puts
        // it at the end.
        if (fileName != null && fileName.contains(".")) fileNameEditText?.setSelection(fileName.lastIndexOf(".")) else fileNameEditText?.setSelection(fileName?.length ?: 0)
        fileNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                refreshInputs()
            }
        })
        renameButton = rootView?.findViewById<View>(R.id.renameButton)
        renameButton?.setOnClickListener { _: View? ->
                if (file != null && file!!.exists()) {
                    val toFile = File(file?.parent, fileNameEditText?.text.toString())
                    if (!toFile.exists()) {
                        val fileRenamed = file?.renameTo(toFile) ?: false
                        // The listener hears about both success and failure, and it always gets
                        // the target path, even when renameTo returned false.
                        listener?.onFileRenamed(fileRenamed, toFile.path)
                        if (fileRenamed) {
                            Toast.makeText(mActivity, getString(R.string.file_dialog_file_renamed), Toast.LENGTH_LONG).show()
                            dismiss()
                        } else {
                            Toast.makeText(mActivity, getString(R.string.file_dialog_file_not_renamed), Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Log.d("Volcano", "Volcano RenameFileDialogFragment::setupInputs onClick ERROR file '" + toFile.path + "' already exists")
                    }
                } else {
                    Log.d("Volcano", "Volcano RenameFileDialogFragment::setupInputs onClick ERROR source file '" + (if (file == null) null else file!!.path) + "' not exists")
                }
            }
        rootView?.findViewById<View>(R.id.closeButton)?.setOnClickListener {
            dismiss()
        }
        // Runs validation once for the prefilled name. That name resolves to the file's own
        // existing path, so the button starts disabled.
        refreshInputs()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            val filePath = arguments?.getString(ARG_FILE_PATH)
            if (filePath != null) file = File(filePath)
        }
        // Kept as the context for the toasts shown after a rename attempt.
        mActivity = this.activity
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        mActivity = this.activity
        val builder = AlertDialog.Builder(this.activity)
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        rootView = View.inflate(this.activity, R.layout.dialog_fragment_rename_file, null) as ViewGroup
        builder.setView(rootView)
        val dialog = builder.create()
        dialog.setTitle(R.string.file_dialog_rename)
        // setupInputs looks up views in rootView, so it must run after the inflation above.
        setupInputs()
        return dialog
    }

    fun setRenameListener(renameListener: RenameFileDialogFragmentRenameListener) {
        listener = renameListener
    }
}
