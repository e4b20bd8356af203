/*
 * Lets the user choose a folder and file name and writes the current project there through the
 * activity's view model. onCreate fixes the start folder and remembers the last project file,
 * whose name without extension fills the name field. refreshFileList rebuilds the folder rows on
 * resume, on navigation and after each file dialog reports back. Tapping a project copies its name
 * into the field, so saving then overwrites that file. The save button runs saveProject, which
 * checks the name, adds the extension and leaves the screen only on success.
 */
package net.raltenix.midi_looper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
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
import net.raltenix.midi_looper.utils.FilesUtils
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityInitUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

/**
 * Saves the project under a typed name in the folder shown, starting at the last project's
 * folder or the app folder. Tapping a project takes its name, tapping a folder opens it.
 */
class SaveProjectFragment : Fragment(), ProjectsAdapter.MyOnItemClickListener,
    DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener,
    RenameFileDialogFragment.RenameFileDialogFragmentRenameListener,
    MoveFileDialogFragment.MoveFileDialogFragmentListener {

    companion object {
        const val TAG = "save_project_fragment"
        private const val ARG_LAST_PATH = "lastPath"

        /**
         * The last project's path is kept in the arguments so it survives recreation; it seeds
         * both the start folder and the name field.
         */
        fun newInstance(lastActiveProjectFullFilePath: String?): SaveProjectFragment {
            val fragment = SaveProjectFragment()
            val args = Bundle()
            args.putString(ARG_LAST_PATH, lastActiveProjectFullFilePath)
            fragment.arguments = args
            return fragment
        }
    }

    private var mActivity: MainActivity? = null
    private var directory: File? = null
    /**
     * File of the last project, or null when no path was given; only its name and parent folder
     * are used.
     */
    private var lastFile: File? = null
    private var catalogDirectory: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
        lastFile = arguments?.getString(ARG_LAST_PATH)?.let { File(it) }
        // Same folder MainActivityInitUtils unzips the catalog into. A project opened from the
        // catalog is saved in the app folder, not in the catalog folder.
        catalogDirectory = File(mActivity?.getExternalFilesDir(null), "catalog")
        val lastDirectory = lastFile?.parentFile
        // A last folder that is missing or is the catalog folder falls back to the app folder; for
        // a last project /x/songs/a the screen opens in /x/songs.
        directory = if (lastDirectory?.isDirectory == true && lastDirectory != catalogDirectory) lastDirectory else MainActivityInitUtils.getAppDir(mActivity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_save_project, container, false)
        rootView.findViewById<EditText>(R.id.fileNameEditText)?.setText(FilesUtils.removeExtension(lastFile?.name))
        rootView.findViewById<RecyclerView>(R.id.filesRecyclerView)?.layoutManager = LinearLayoutManager(mActivity)
        rootView.findViewById<View>(R.id.upImageButton)?.setOnClickListener {
            // At the root parentFile is null and the button does nothing.
            directory?.parentFile?.let {
                directory = it
                refreshFileList()
            }
        }
        rootView.findViewById<View>(R.id.newFolderImageButton)?.setOnClickListener {
            // The new folder is created inside the folder currently shown.
            FragmentsUtils.showFolderCreateDialogFragment(mActivity, directory?.path)
        }
        rootView.findViewById<View>(R.id.saveButton)?.setOnClickListener {
            saveProject()
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, "Save project")
        refreshFileList()
    }

    private fun saveProject() {
        val extension = "." + getString(R.string.project_file_extension)
        val fileNameEditText = requireView().findViewById<EditText>(R.id.fileNameEditText)
        // The name is taken as typed; an empty one marks the field with an error and nothing is
        // saved.
        var fileName = fileNameEditText?.text.toString()
        if (fileName.isEmpty()) {
            fileNameEditText?.error = getString(R.string.file_dialog_file_name_can_not_be_empty)
            return
        }
        // The extension is added only when missing: with extension ".e", "song" becomes "song.e"
        // and "song.e" stays as it is.
        if (!fileName.endsWith(extension)) fileName += extension
        // An existing project of that name is overwritten.
        val projectSaved = mActivity?.viewModel?.saveProject(File(directory, fileName), true) ?: false
        // A null activity or view model makes projectSaved false, so the toast reports failure.
        Toast.makeText(mActivity, if (projectSaved) "Project saved" else "Project not saved", Toast.LENGTH_SHORT).show()
        // After a failure the screen stays open, so the name or folder can be changed and the save
        // tried again.
        if (projectSaved) mActivity?.supportFragmentManager?.popBackStack()
    }

    fun refreshFileList() {
        val extension = "." + getString(R.string.project_file_extension)
        val items = ArrayList<ProjectsAdapter.ProjectsAdapterFile>()
        // The bundled catalog folder is left out, as on the projects screen.
        directory?.listFiles()?.sorted()?.forEach {
            // Every row is added with the catalog flag false; unlike the projects screen, no
            // catalog rows follow.
            if ((it.isDirectory && it != catalogDirectory) || it.name.endsWith(extension)) items.add(ProjectsAdapter.ProjectsAdapterFile(it, false))
        }
        // requireView throws without a view, so this must only run while the view exists.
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
                    // The name goes in without its extension, since saveProject appends it again.
                    requireView().findViewById<EditText>(R.id.fileNameEditText)?.setText(FilesUtils.removeExtension(file.name))
                }
            }
            ProjectsAdapter.ACTION_DELETE -> FragmentsUtils.showDeleteDialogFragment(mActivity, path, this)
            ProjectsAdapter.ACTION_RENAME -> FragmentsUtils.showRenameDialogFragment(mActivity, path, this)
            ProjectsAdapter.ACTION_MOVE -> FragmentsUtils.showMoveFileDialogFragment(mActivity, path, this)
        }
    }

    /**
     * Each file dialog result rebuilds the list, whether or not the operation succeeded.
     */
    override fun onFileDeleted(fileDeleted: Boolean, path: String?) = refreshFileList()

    override fun onFileRenamed(fileRenamed: Boolean, path: String?) = refreshFileList()

    override fun onFileMoved(fileMoved: Boolean, path: String?) = refreshFileList()
}
