/*
 * Presents a folder browser for project files. onCreate picks the start folder once, and
 * refreshFileList rebuilds every row from disk when the screen resumes, when a folder is entered
 * or left, and when a file dialog reports back. The current folder lives in directory, which the
 * up button and folder taps change before each refresh. Row taps arrive in onItemClick, which does
 * one of three things: moves into a folder, loads the project into the activity's view model and
 * leaves, or opens a delete, rename or move dialog whose result triggers another refresh.
 */
package net.raltenix.midi_looper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import net.raltenix.files_dialogs.DeleteFileDialogFragment
import net.raltenix.files_dialogs.MoveFileDialogFragment
import net.raltenix.files_dialogs.RenameFileDialogFragment
import net.raltenix.midi_looper.adapters.ProjectsAdapter
import net.raltenix.midi_looper.model.MainActivityViewModelProjectUtils
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityInitUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

/**
 * Lists the project files of a folder, starting at the last project's folder or the app folder,
 * followed by the bundled catalog. Tapping a project loads it, tapping a folder opens it.
 */
class ProjectsFragment : Fragment(), ProjectsAdapter.MyOnItemClickListener,
    DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener,
    RenameFileDialogFragment.RenameFileDialogFragmentRenameListener,
    MoveFileDialogFragment.MoveFileDialogFragmentListener {

    companion object {
        const val TAG = "projects_fragment"
        private const val ARG_LAST_PATH = "lastPath"

        /**
         * The path goes into the arguments bundle so it is still there when the system recreates
         * the fragment; null makes onCreate start in the app folder.
         */
        fun newInstance(lastActiveProjectFullFilePath: String?): ProjectsFragment {
            val fragment = ProjectsFragment()
            val args = Bundle()
            args.putString(ARG_LAST_PATH, lastActiveProjectFullFilePath)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set from the host in onCreate; the cast throws if the host is not a MainActivity.
     */
    private var mActivity: MainActivity? = null
    /**
     * Folder being listed; every change to it is followed by refreshFileList.
     */
    private var directory: File? = null
    private var catalogDirectory: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
        // Same folder MainActivityInitUtils unzips the catalog into.
        catalogDirectory = File(mActivity?.getExternalFilesDir(null), "catalog")
        val lastDirectory = arguments?.getString(ARG_LAST_PATH)?.let { File(it).parentFile }
        // isDirectory is false for a folder that no longer exists, so a deleted last folder also
        // falls back to the app folder; for a last project at /x/songs/a the list opens in
        // /x/songs.
        directory = if (lastDirectory?.isDirectory == true && lastDirectory != catalogDirectory) lastDirectory else MainActivityInitUtils.getAppDir(mActivity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_projects, container, false)
        rootView.findViewById<RecyclerView>(R.id.filesRecyclerView)?.layoutManager = LinearLayoutManager(mActivity)
        rootView.findViewById<View>(R.id.upImageButton)?.setOnClickListener {
            // parentFile is null at the file system root, so the button does nothing there.
            directory?.parentFile?.let {
                directory = it
                refreshFileList()
            }
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, "Projects")
        // onCreate only chooses the folder; the rows are built here so they match the disk each
        // time the screen comes back.
        refreshFileList()
    }

    private fun refreshFileList() {
        val extension = "." + getString(R.string.project_file_extension)
        val items = ArrayList<ProjectsAdapter.ProjectsAdapterFile>()
        // listFiles returns null for a missing or unreadable folder, which yields no folder rows
        // instead of a crash; sorted orders by path, so folders and files are mixed in name order.
        directory?.listFiles()?.sorted()?.forEach {
            // The catalog folder is not browsed: its projects follow as catalog rows.
            if ((it.isDirectory && it != catalogDirectory) || (it.isFile && it.name.endsWith(extension))) {
                items.add(ProjectsAdapter.ProjectsAdapterFile(it, false))
            }
        }
        // Catalog rows are appended after the folder rows whichever folder is shown, with no
        // extension filter, and the true flag marks them as catalog entries.
        catalogDirectory?.listFiles()?.sorted()?.forEach {
            items.add(ProjectsAdapter.ProjectsAdapterFile(it, true))
        }
        // requireView throws when there is no view, so this must only run while the fragment's
        // view exists.
        requireView().findViewById<TextView>(R.id.directoryTextView)?.text = directory?.path
        requireView().findViewById<RecyclerView>(R.id.filesRecyclerView)?.adapter = ProjectsAdapter(mActivity, items, this)
    }

    override fun onItemClick(item: ProjectsAdapter.MyViewHolder?, path: String?, action: Int) {
        if (path == null) return
        when (action) {
            ProjectsAdapter.ACTION_DEFAULT -> {
                val file = File(path)
                if (file.isDirectory) {
                    directory = file
                    refreshFileList()
                } else {
                    // A null project shows the toast and keeps this screen open; otherwise the
                    // project is loaded and the back stack pop returns to the previous screen.
                    val project = MainActivityViewModelProjectUtils.getProject(mActivity, file)
                    if (project != null) {
                        mActivity?.viewModel?.loadProject(project, path, true)
                        mActivity?.supportFragmentManager?.popBackStack()
                    } else {
                        Toast.makeText(mActivity, "Project not loaded", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Each dialog gets this fragment as its listener, so its outcome comes back through
            // the three callbacks below.
            ProjectsAdapter.ACTION_DELETE -> FragmentsUtils.showDeleteDialogFragment(mActivity, path, this)
            ProjectsAdapter.ACTION_RENAME -> FragmentsUtils.showRenameDialogFragment(mActivity, path, this)
            ProjectsAdapter.ACTION_MOVE -> FragmentsUtils.showMoveFileDialogFragment(mActivity, path, this)
        }
    }

    /**
     * The list is rebuilt whether or not the operation succeeded; the flag and path are not used.
     */
    override fun onFileDeleted(fileDeleted: Boolean, path: String?) = refreshFileList()

    override fun onFileRenamed(fileRenamed: Boolean, path: String?) = refreshFileList()

    override fun onFileMoved(fileMoved: Boolean, path: String?) = refreshFileList()
}
