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
import net.raltenix.midi_looper.adapters.ExportOggFilesAdapter
import net.raltenix.midi_looper.utils.FilesUtils
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityInitUtils
import net.raltenix.midi_looper.utils.MainActivityProjectUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

/**
 * Renders the project to an .ogg file under a typed name in the folder shown (the given folder,
 * or the app folder): the project is exported to a temporary MIDI file that the synth renders.
 */
class ExportOggFragment : Fragment(), ExportOggFilesAdapter.MyOnItemClickListener,
    DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener,
    RenameFileDialogFragment.RenameFileDialogFragmentRenameListener {

    companion object {
        const val TAG = "export_ogg_fragment"
        private const val ARG_DIR_PATH = "dirPath"

        fun newInstance(dirPath: String?): ExportOggFragment {
            val fragment = ExportOggFragment()
            val args = Bundle()
            args.putString(ARG_DIR_PATH, dirPath)
            fragment.arguments = args
            return fragment
        }
    }

    private var mActivity: MainActivity? = null
    private var directory: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
        directory = arguments?.getString(ARG_DIR_PATH)?.let { File(it) } ?: MainActivityInitUtils.getAppDir(mActivity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_export_ogg, container, false)
        rootView.findViewById<EditText>(R.id.fileNameEditText)?.setText(FilesUtils.removeExtension(mActivity?.viewModel?.getProjectUserFileName()))
        rootView.findViewById<RecyclerView>(R.id.filesRecyclerView)?.layoutManager = LinearLayoutManager(mActivity)
        rootView.findViewById<View>(R.id.exportButton)?.setOnClickListener {
            export()
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, "Export OGG")
        refreshFileList()
    }

    private fun export() {
        val fileNameEditText = requireView().findViewById<EditText>(R.id.fileNameEditText)
        val fileName = fileNameEditText?.text.toString()
        if (fileName.isEmpty()) {
            fileNameEditText?.error = getString(R.string.file_dialog_file_name_can_not_be_empty)
            return
        }
        val midiFile = File(mActivity?.cacheDir, "export.mid")
        val oggFile = File(directory, "$fileName.ogg")
        MainActivityProjectUtils.exportProjectToMidi(mActivity?.midiProject, midiFile.path)
        mActivity?.fluidSynthService?.render(midiFile.path, oggFile.path, null)
        midiFile.delete()
        Toast.makeText(mActivity, if (oggFile.exists()) "OGG file exported" else "OGG file not exported", Toast.LENGTH_SHORT).show()
        refreshFileList()
    }

    /**
     * The first row, when the folder has a parent, goes up one folder.
     */
    private fun refreshFileList() {
        val items = ArrayList<ExportOggFilesAdapter.Item>()
        directory?.parentFile?.let { items.add(ExportOggFilesAdapter.Item(it.path, "..", true)) }
        directory?.listFiles()?.sorted()?.forEach {
            if (it.isDirectory || it.name.endsWith(".ogg")) items.add(ExportOggFilesAdapter.Item(it.path, it.name, false))
        }
        requireView().findViewById<TextView>(R.id.directoryTextView)?.text = directory?.path
        requireView().findViewById<RecyclerView>(R.id.filesRecyclerView)?.adapter = ExportOggFilesAdapter(mActivity, items, this)
    }

    override fun onItemClick(item: ExportOggFilesAdapter.MyViewHolder, position: Int, path: String?, action: Int) {
        if (path == null) return
        when (action) {
            // Open, offered on files only, takes the file's name like a tap.
            ExportOggFilesAdapter.ACTION_DEFAULT, ExportOggFilesAdapter.ACTION_OPEN -> {
                val file = File(path)
                if (file.isDirectory) {
                    directory = file
                    refreshFileList()
                } else {
                    requireView().findViewById<EditText>(R.id.fileNameEditText)?.setText(FilesUtils.removeExtension(file.name))
                }
            }
            ExportOggFilesAdapter.ACTION_DELETE -> FragmentsUtils.showDeleteDialogFragment(mActivity, path, this)
            ExportOggFilesAdapter.ACTION_RENAME -> FragmentsUtils.showRenameDialogFragment(mActivity, path, this)
        }
    }

    override fun onFileDeleted(fileDeleted: Boolean, path: String?) = refreshFileList()

    override fun onFileRenamed(fileRenamed: Boolean, path: String?) = refreshFileList()
}
