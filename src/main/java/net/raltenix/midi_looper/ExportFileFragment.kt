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
import net.raltenix.files_dialogs.RenameFileDialogFragment
import net.raltenix.midi_looper.utils.FilesUtils
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityInitUtils
import net.raltenix.midi_looper.utils.MainActivityProjectUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

/**
 * What the MIDI, WAV and OGG export screens share: the project is written under a typed name in
 * the folder shown (the given folder, or the app folder), listed with its files of [extension].
 * Each screen gives its layout, writes the file and builds its own files adapter.
 */
abstract class ExportFileFragment(private val layoutId: Int, private val label: String, private val extension: String) : Fragment(),
    DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener,
    RenameFileDialogFragment.RenameFileDialogFragmentRenameListener {

    companion object {
        private const val ARG_DIR_PATH = "dirPath"

        // The three files adapters share these action codes; the OGG one adds ACTION_OPEN.
        const val ACTION_DEFAULT = 0
        const val ACTION_DELETE = 1
        const val ACTION_RENAME = 2

        /** Gives [fragment] the folder it starts in, or null for the app folder. */
        fun <T : ExportFileFragment> withDirectory(fragment: T, dirPath: String?): T {
            val args = Bundle()
            args.putString(ARG_DIR_PATH, dirPath)
            fragment.arguments = args
            return fragment
        }
    }

    protected var mActivity: MainActivity? = null
    private var directory: File? = null

    /** Writes the project to [file]; true when it was written. */
    protected abstract fun write(file: File): Boolean

    /** The screen's files adapter over rows of (path, label, goes up one folder). */
    protected abstract fun createAdapter(rows: List<Triple<String, String, Boolean>>): RecyclerView.Adapter<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
        directory = arguments?.getString(ARG_DIR_PATH)?.let { File(it) } ?: MainActivityInitUtils.getAppDir(mActivity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(layoutId, container, false)
        rootView.findViewById<EditText>(R.id.fileNameEditText)?.setText(FilesUtils.removeExtension(mActivity?.viewModel?.getProjectUserFileName()))
        rootView.findViewById<RecyclerView>(R.id.filesRecyclerView)?.layoutManager = LinearLayoutManager(mActivity)
        // Only the MIDI layout has a new-folder button.
        rootView.findViewById<View>(R.id.newFolderImageButton)?.setOnClickListener {
            FragmentsUtils.showFolderCreateDialogFragment(mActivity, directory?.path)
        }
        rootView.findViewById<View>(R.id.exportButton)?.setOnClickListener {
            export()
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, "Export $label")
        refreshFileList()
    }

    private fun export() {
        val fileNameEditText = requireView().findViewById<EditText>(R.id.fileNameEditText)
        val fileName = fileNameEditText?.text.toString()
        if (fileName.isEmpty()) {
            fileNameEditText?.error = getString(R.string.file_dialog_file_name_can_not_be_empty)
            return
        }
        val exported = write(File(directory, "$fileName.$extension"))
        Toast.makeText(mActivity, if (exported) "$label file exported" else "$label file not exported", Toast.LENGTH_SHORT).show()
        refreshFileList()
    }

    /**
     * Renders the project with the synth: it is exported to a temporary MIDI file that the synth
     * renders into [file].
     */
    protected fun render(file: File): Boolean {
        val midiFile = File(mActivity?.cacheDir, "export.mid")
        MainActivityProjectUtils.exportProjectToMidi(mActivity?.midiProject, midiFile.path)
        mActivity?.fluidSynthService?.render(midiFile.path, file.path, null)
        midiFile.delete()
        return file.exists()
    }

    /**
     * The first row, when the folder has a parent, goes up one folder.
     */
    fun refreshFileList() {
        val rows = ArrayList<Triple<String, String, Boolean>>()
        directory?.parentFile?.let { rows.add(Triple(it.path, "..", true)) }
        directory?.listFiles()?.sorted()?.forEach {
            if (it.isDirectory || it.name.endsWith(".$extension")) rows.add(Triple(it.path, it.name, false))
        }
        requireView().findViewById<TextView>(R.id.directoryTextView)?.text = directory?.path
        requireView().findViewById<RecyclerView>(R.id.filesRecyclerView)?.adapter = createAdapter(rows)
    }

    /** A tapped folder opens, a tapped file gives its name; delete and rename ask first. */
    protected fun onItemAction(path: String?, action: Int) {
        if (path == null) return
        when (action) {
            ACTION_DEFAULT -> {
                val file = File(path)
                if (file.isDirectory) {
                    directory = file
                    refreshFileList()
                } else {
                    requireView().findViewById<EditText>(R.id.fileNameEditText)?.setText(FilesUtils.removeExtension(file.name))
                }
            }
            ACTION_DELETE -> FragmentsUtils.showDeleteDialogFragment(mActivity, path, this)
            ACTION_RENAME -> FragmentsUtils.showRenameDialogFragment(mActivity, path, this)
        }
    }

    override fun onFileDeleted(fileDeleted: Boolean, path: String?) = refreshFileList()

    override fun onFileRenamed(fileRenamed: Boolean, path: String?) = refreshFileList()
}
