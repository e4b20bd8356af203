/*
 * newInstance stores the path, onCreate makes the file and starts directory at the file's parent,
 * and onCreateDialog inflates rootView before setupInputs wires every button and fills the list.
 * refreshDirectoryList shows the subfolders of directory; a row tap goes down into one, the up
 * button goes up, and a folder made through CreateDirectoryDialogFragment triggers a relist. The
 * move button moves the file into whatever directory holds at that moment and tells the listener.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import net.raltenix.files_dialogs.adapters.MoveFileDialogFragmentAdapter

/**
 * Browses folders, starting at the file's own folder, and moves the file into the one shown.
 */
class MoveFileDialogFragment : DialogFragment() {
    /**
     * Receives the outcome of renameTo and the destination path on every move attempt.
     */
    interface MoveFileDialogFragmentListener {
        fun onFileMoved(fileMoved: Boolean, path: String?)
    }

    companion object {
        private const val ARG_FILE_PATH = "filePath"
        const val TAG = "move_file_dialog_fragment"

        fun newInstance(filePath: String?): MoveFileDialogFragment {
            val fragment = MoveFileDialogFragment()
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)
            fragment.arguments = args
            return fragment
        }
    }

    private var file: File? = null
    /**
     * This is both the folder shown and the move destination; only onCreate, row taps and the up
     * button change it.
     */
    private var directory: File? = null
    /**
     * This is null until onCreateDialog, so any lookup through it before then does nothing.
     */
    private var rootView: ViewGroup? = null
    private var listener: MoveFileDialogFragmentListener? = null

    /**
     * Only subfolders are listed, sorted by path, and a fresh adapter is built on each call. A
     * null directory or a failed listing gives an empty list; for example, /sdcard/Music holding
     * Rock, Jazz and song.mid shows Jazz, then Rock.
     */
    private fun refreshDirectoryList() {
        rootView?.findViewById<TextView>(R.id.directoryTextView)?.text = directory?.path
        val directories: Array<File> = directory?.listFiles { f -> f.isDirectory }?.sortedArray() ?: arrayOf()
        rootView?.findViewById<RecyclerView>(R.id.filesRecyclerView)?.adapter = MoveFileDialogFragmentAdapter(this.activity, directories,
            object : MoveFileDialogFragmentAdapter.MyOnItemClickListener {
                override fun onItemClick(item: MoveFileDialogFragmentAdapter.MyViewHolder, path: String?, action: Int) {
                    if (path != null) {
                        directory = File(path)
                        refreshDirectoryList()
                    }
                }
            })
    }

    private fun setupInputs() {
        rootView?.findViewById<RecyclerView>(R.id.filesRecyclerView)?.layoutManager = LinearLayoutManager(this.activity)
        rootView?.findViewById<View>(R.id.upImageButton)?.setOnClickListener {
            // At the root, parentFile is null, so the button does nothing there.
            directory?.parentFile?.let {
                directory = it
                refreshDirectoryList()
            }
        }
        rootView?.findViewById<View>(R.id.newFolderImageButton)?.setOnClickListener {
            val fragment = CreateDirectoryDialogFragment.newInstance(directory?.path)
            fragment.setListener(object : CreateDirectoryDialogFragment.CreateDirectoryDialogFragmentListener {
                // The outcome is ignored; the list is rebuilt whether or not the folder was made.
                override fun onFileCreated(directoryCreated: Boolean, path: String) {
                    refreshDirectoryList()
                }
            })
            fragment.show(parentFragmentManager, CreateDirectoryDialogFragment.TAG)
        }
        rootView?.findViewById<View>(R.id.moveButton)?.setOnClickListener {
            // The file's name is joined to the folder shown: /sdcard/a/song.mid with directory
            // /sdcard/b gives /sdcard/b/song.mid. Leaving directory at the file's own folder makes
            // toFile the file itself, which exists, so the already-exists message is shown.
            val toFile = File(directory, file?.name ?: "")
            // As in the rename dialog, an existing destination is never overwritten.
            if (!toFile.exists()) {
                val fileMoved = file?.renameTo(toFile) ?: false
                listener?.onFileMoved(fileMoved, toFile.path)
                if (fileMoved) {
                    Toast.makeText(this.activity, "File moved", Toast.LENGTH_LONG).show()
                    dismiss()
                } else {
                    Toast.makeText(this.activity, "File not moved", Toast.LENGTH_LONG).show()
                }
            } else {
                // The listener is not called in this branch.
                Toast.makeText(this.activity, getString(R.string.file_dialog_file_already_exists), Toast.LENGTH_LONG).show()
            }
        }
        rootView?.findViewById<View>(R.id.closeButton)?.setOnClickListener {
            dismiss()
        }
        refreshDirectoryList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getString(ARG_FILE_PATH)?.let {
            file = File(it)
            // A path with no parent leaves directory null, so the list starts empty and the up
            // button does nothing.
            directory = file?.parentFile
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(this.activity)
        rootView = View.inflate(this.activity, R.layout.dialog_fragment_move_file, null) as ViewGroup
        builder.setView(rootView)
        val dialog = builder.create()
        dialog.setTitle("Move")
        // This must run after rootView is inflated, because every view lookup goes through it.
        setupInputs()
        return dialog
    }

    fun setListener(moveListener: MoveFileDialogFragmentListener) {
        listener = moveListener
    }
}
