/*
 * Browses folders from the shared storage root, showing only subfolders and sound font files, and
 * hands the chosen file's path to the current project. The browse position is the directory field.
 * The up button and folder taps change it, and each change is followed by refreshFileList, which
 * also runs on resume and after a delete, rename or move dialog reports back. Because directory is
 * set in its declaration and saved nowhere, a recreated fragment starts again at the storage root.
 */
package net.raltenix.midi_looper

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import net.raltenix.filedialog.adapters.FilePathAdapter
import net.raltenix.files_dialogs.DeleteFileDialogFragment
import net.raltenix.files_dialogs.MoveFileDialogFragment
import net.raltenix.files_dialogs.RenameFileDialogFragment
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

/**
 * Browses the shared storage for .sf2 files. Tapping one adds it to the project's sound fonts
 * and goes back.
 */
class SelectSoundfontFragment : Fragment(), FilePathAdapter.MyOnItemClickListener,
    DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener,
    RenameFileDialogFragment.RenameFileDialogFragmentRenameListener,
    MoveFileDialogFragment.MoveFileDialogFragmentListener {

    companion object {
        const val TAG = "select_soundfont_dialog_fragment"

        fun newInstance(): SelectSoundfontFragment {
            val fragment = SelectSoundfontFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    private var mActivity: MainActivity? = null
    @Suppress("DEPRECATION")
    private var directory: File? = Environment.getExternalStorageDirectory()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_select_soundfont, container, false)
        rootView.findViewById<RecyclerView>(R.id.filesRecyclerView)?.layoutManager = LinearLayoutManager(mActivity)
        rootView.findViewById<View>(R.id.upImageButton)?.setOnClickListener {
            // At the root parentFile is null, so up does nothing.
            directory?.parentFile?.let {
                directory = it
                refreshFileList()
            }
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, getString(R.string.soundfonts))
        refreshFileList()
    }

    private fun refreshFileList() {
        // The filter compares the extension ignoring case, so "Piano.SF2" is listed. A null
        // listFiles result for a missing or unreadable folder becomes an empty array, and
        // sortedArray orders the rest by path.
        val files: Array<File> = directory?.listFiles { f -> f.isDirectory || f.name.endsWith(".sf2", true) }?.sortedArray() ?: arrayOf()
        requireView().findViewById<TextView>(R.id.directoryTextView)?.text = directory?.path
        // A new adapter replaces the old one on each refresh.
        requireView().findViewById<RecyclerView>(R.id.filesRecyclerView)?.adapter = FilePathAdapter(mActivity, files, this)
    }

    override fun onItemClick(item: FilePathAdapter.MyViewHolder, path: String?, action: Int) {
        if (path == null) return
        when (action) {
            FilePathAdapter.ACTION_DEFAULT -> {
                val file = File(path)
                if (file.isDirectory) {
                    directory = file
                    refreshFileList()
                } else {
                    // The tapped file's path is added to the project, then the back stack pop
                    // returns to the previous screen.
                    mActivity?.midiProject?.addSoundfontPath(path)
                    mActivity?.supportFragmentManager?.popBackStack()
                }
            }
            // These dialogs report back through the callbacks below, each of which rebuilds the
            // list.
            FilePathAdapter.ACTION_DELETE -> FragmentsUtils.showDeleteDialogFragment(mActivity, path, this)
            FilePathAdapter.ACTION_RENAME -> FragmentsUtils.showRenameDialogFragment(mActivity, path, this)
            FilePathAdapter.ACTION_MOVE -> FragmentsUtils.showMoveFileDialogFragment(mActivity, path, this)
        }
    }

    override fun onFileDeleted(fileDeleted: Boolean, path: String?) = refreshFileList()

    override fun onFileRenamed(fileRenamed: Boolean, path: String?) = refreshFileList()

    override fun onFileMoved(fileMoved: Boolean, path: String?) = refreshFileList()
}
