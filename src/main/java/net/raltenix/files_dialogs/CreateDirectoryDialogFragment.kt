/*
 * Shows an AlertDialog with a name field and creates one subdirectory under a parent directory
 * passed in as a path argument. newInstance stores the path in the arguments, onCreate turns it
 * into parentDirectory, and onCreateDialog inflates the layout and wires the inputs. Each text
 * change rechecks the name, enabling the create button only for a non-empty name that does not
 * exist under the parent yet. A create click makes the directory, reports the result and path to
 * the listener given through setListener, and closes the dialog only on success.
 */
package net.raltenix.files_dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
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

/**
 * Dialog that creates a new directory inside the given parent directory.
 */
class CreateDirectoryDialogFragment : DialogFragment() {

    /**
     * Optional; when it is null, creation still runs but nobody is told the result.
     */
    private var listener: CreateDirectoryDialogFragmentListener? = null
    private var parentDirectory: File? = null

    private var directoryNameEditText: EditText? = null
    private var createButton: View? = null

    /**
     * Inflated in onCreateDialog; every view lookup in setupInputs goes through it.
     */
    private var rootView: ViewGroup? = null
    private var mActivity: FragmentActivity? = null

    /**
     * Sets the create button state and the field error from the current name. For parent "/sdcard"
     * and name "docs" it checks "/sdcard/docs": if that is missing the button is enabled, and if
     * it exists the button is disabled with the already-exists error.
     */
    private fun refreshInputs() {
        val directoryName = directoryNameEditText?.text.toString()
        if (directoryName.isNotEmpty()) {
            val pathFile = "${parentDirectory?.path}${File.separator}${directoryName}"
            val file = File(pathFile)
            if (!file.exists()) {
                createButton?.isEnabled = true
                directoryNameEditText?.error = null
            } else {
                createButton?.isEnabled = false
                // File normalizes its path, so a name that reduces to nothing, such as a lone
                // separator, yields the parent's own path; the button is then disabled but no
                // error is shown.
                if (file.path != parentDirectory?.path) {
                    directoryNameEditText?.error = getString(R.string.file_dialog_folder_already_exists)
                } else {
                    directoryNameEditText?.error = null
                }
            }
        } else {
            // An empty name, including the initial state, disables creation and shows the
            // empty-name error.
            createButton?.isEnabled = false
            directoryNameEditText?.error = getString(R.string.file_dialog_folder_name_can_not_be_empty)
        }
    }

    private fun setupInputs() {
        directoryNameEditText = rootView?.findViewById(R.id.directoryNameEditText)
        // afterTextChanged reruns validation after every edit; the other two callbacks are
        // required by TextWatcher and do nothing.
        directoryNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) = refreshInputs()
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {/* N/A */
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {/* N/A */
            }
        })

        createButton = rootView?.findViewById(R.id.createButton)
        createButton?.setOnClickListener { v ->
            val parent = parentDirectory
            // The parent is checked again at click time in case it was removed after the dialog
            // opened; a missing parent is only logged.
            if (parent != null && parent.exists()) {
                val newDirectory = File(parentDirectory?.path, directoryNameEditText?.text.toString())

                // The name may have been taken between validation and the click; then only a debug
                // line is logged and the dialog stays open.
                if (!newDirectory.exists()) {
                    // mkdir creates only the last path element and returns false if it cannot, for
                    // example when an intermediate directory in the name is missing.
                    val succeed = newDirectory.mkdir()
                    // The listener hears about both success and failure, before the toast appears.
                    listener?.onFileCreated(succeed, newDirectory.path)
                    if (succeed) {
                        Toast.makeText(mActivity, getString(R.string.file_dialog_folder_created), Toast.LENGTH_LONG).show()
                        // Only success closes the dialog; on failure it stays open so the name can
                        // be changed.
                        this.dismiss()
                    } else {
                        Toast.makeText(mActivity, getString(R.string.file_dialog_folder_not_created), Toast.LENGTH_LONG).show()
                    }
                } else {
                    Log.d("FileDialog", "FileDialog CreateDirectoryDialogFragment::setupInputs onClick ERROR file '${newDirectory.path}' already exists")
                }
            } else {
                Log.d("FileDialog", "FileDialog CreateDirectoryDialogFragment::setupInputs onClick ERROR source file '${parentDirectory?.path}' not exists")
            }
        }

        val closeButton: View? = rootView?.findViewById(R.id.closeButton)
        closeButton?.setOnClickListener { _ ->
            this.dismiss()
        }
        // The initial run makes the button start disabled with the empty-name error before
        // anything is typed.
        refreshInputs()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a path argument parentDirectory stays null, and create clicks only log.
        if (arguments != null) {
            arguments?.getString(ARG_FILE_PATH)?.let {
                parentDirectory = File(it)
            }
        }
        // Kept for the toasts; onCreateDialog sets it again.
        mActivity = activity
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        mActivity = activity
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)

        rootView = View.inflate(activity, R.layout.dialog_fragment_create_directory, null) as ViewGroup
        builder.setView(rootView)
        // Create the AlertDialog object and return it
        val dialog = builder.create()
        dialog.setTitle(R.string.file_dialog_new_folder)

        // Must follow the inflation above, since setupInputs finds all views through rootView.
        setupInputs()
        return dialog
    }

    /**
     * Call after newInstance and before the user can press create; the listener lives only in this
     * field, not in the arguments bundle.
     */
    fun setListener(createDirectoryListener: CreateDirectoryDialogFragmentListener) {
        this.listener = createDirectoryListener
    }

    interface CreateDirectoryDialogFragmentListener {
        fun onFileCreated(directoryCreated: Boolean, path: String)
    }

    companion object {
        const val TAG = "create_directory_dialog_fragment"
        private const val ARG_FILE_PATH = "filePath"

        /**
         * Use this factory method to create a new instance of this fragment using the provided parameters.
         *
         * @return A new instance of fragment CreateDirectoryDialogFragment.
         */
        fun newInstance(filePath: String?): CreateDirectoryDialogFragment {
            // The path goes into the arguments rather than a constructor, and onCreate reads it
            // back from there.
            val fragment = CreateDirectoryDialogFragment()
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)
            fragment.arguments = args
            return fragment
        }
    }
}
