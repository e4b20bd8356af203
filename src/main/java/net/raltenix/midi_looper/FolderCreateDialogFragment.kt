/*
 * Shows a dialog that creates a new folder inside the directory passed to newInstance. The
 * directory path travels through the fragment arguments: onCreate reads it, onCreateDialog shows
 * it as the subtitle, and both checkValidFolderName and createDir join it with the typed name.
 * onStart wires a text watcher that rechecks the name after every edit, then runs one check itself
 * so the create button starts in the right state. After the folder is created, any open
 * save-project and export-MIDI file lists are refreshed so it appears there.
 */
package net.raltenix.midi_looper

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialogFragment
import java.io.File

class FolderCreateDialogFragment : AppCompatDialogFragment() {

    private var mActivity: MainActivity? = null

    private var mRootView: View? = null

    /**
     * Parent directory for the new folder. When it is null, File(null, name) treats the name alone
     * as the path.
     */
    private var mDirPath: String? = null

    companion object {
        const val TAG = "folder_create_dialog_fragment"

        private const val ARG_DIR_PATH = "dir_path"

        fun newInstance(dirPath: String?): FolderCreateDialogFragment {
            val fragment = FolderCreateDialogFragment()
            val args = Bundle()
            args.putString(ARG_DIR_PATH, dirPath)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mDirPath = arguments?.getString(ARG_DIR_PATH)

        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialogBuilder = AlertDialog.Builder(activity)

        mRootView = View.inflate(activity, R.layout.dialog_fragment_folder_create, null)

        alertDialogBuilder.setView(mRootView)

        val alertDialog = alertDialogBuilder.create()
        alertDialog.setTitle(R.string.create_folder)

        mRootView?.findViewById<TextView>(R.id.subTitleTextView)?.text = mDirPath

        return alertDialog
    }

    override fun onStart() {
        super.onStart()

        // folderNameEditText

        val folderNameEditText = mRootView?.findViewById(
            R.id.folderNameEditText
        ) as EditText?

        folderNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(char: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(char: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(
                edit: Editable
            ) {
                // Rechecks after every change so the create button and the warning follow the
                // typed name.
                checkValidFolderName()
            }

        })

        // closeButton

        val closeButton = mRootView?.findViewById(
            net.raltenix.filedialog.R.id.closeButton
        ) as Button?

        closeButton?.setOnClickListener {
            dismiss()
        }

        // createButton

        val createButton = mRootView?.findViewById(
            R.id.createButton
        ) as Button?

        createButton?.setOnClickListener {
            // The dialog is dismissed whether or not the folder was created, since createDir only
            // reports success.
            createDir()
            dismiss()
        }

        // Runs once before any typing so the button and the warning match the starting text.
        checkValidFolderName()
    }

    /**
     * Enables create only when nothing exists at the joined path. For example, if "songs" already
     * exists in the directory, typing "songs" disables the button and shows the warning, and
     * typing "songs2" enables it again.
     */
    private fun checkValidFolderName() {
        val nameEditText = mRootView?.findViewById(R.id.folderNameEditText) as EditText?

        val folderName = nameEditText?.text.toString()

        val file = File(mDirPath, folderName)

        val folderExistsTextView = mRootView?.findViewById(R.id.folderExistsTextView) as TextView?

        val createButton = mRootView?.findViewById(R.id.createButton) as Button?

        if (file.exists()) {
            createButton?.setEnabled(false)
            // With an empty name the button is still disabled when the path exists, but the
            // warning stays hidden.
            folderExistsTextView?.setVisibility(
                if (folderName.length == 0) View.GONE else View.VISIBLE
            )
        } else {
            createButton?.setEnabled(true)
            folderExistsTextView?.setVisibility(View.GONE)
        }
    }

    private fun createDir() {
        val nameEditText = mRootView?.findViewById(R.id.folderNameEditText) as EditText?

        val folderName = nameEditText?.text.toString()

        val file = File(mDirPath, folderName)

        if (!file.exists()) {
            // mkdirs also creates any missing parent directories. The toast appears only when it
            // reports success, and a failure shows no message.
            if (file.mkdirs()) {
                Toast.makeText(mActivity, "Directory created", Toast.LENGTH_SHORT).show()
            }
        }

        // Both lists are found by literal tags, and a fragment that is not attached is skipped.
        val saveProjectFragment: SaveProjectFragment? = mActivity?.supportFragmentManager
            ?.findFragmentByTag("save_project_fragment") as SaveProjectFragment?
        saveProjectFragment?.refreshFileList()

        val exportMidiFragment: ExportMidiFragment? = mActivity?.supportFragmentManager
            ?.findFragmentByTag("export_midi_fragment") as ExportMidiFragment?
        exportMidiFragment?.refreshFileList()
    }
}
