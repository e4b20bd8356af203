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
import net.raltenix.midi_looper.adapters.ExportWavFilesAdapter
import net.raltenix.midi_looper.utils.FilesUtils
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityInitUtils
import net.raltenix.midi_looper.utils.MainActivityProjectUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

/**
 * Renders the project to a .wav file under a typed name in the folder shown (the given folder,
 * or the app folder): the project is exported to a temporary MIDI file that the synth renders.
 */
class ExportWavFragment : Fragment(), ExportWavFilesAdapter.MyOnItemClickListener,
    DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener,
    RenameFileDialogFragment.RenameFileDialogFragmentRenameListener {

    companion object {
        const val TAG = "export_wav_fragment"
        private const val ARG_DIR_PATH = "dirPath"

        fun newInstance(dirPath: String?): ExportWavFragment {
            val fragment = ExportWavFragment()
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
        val rootView = inflater.inflate(R.layout.fragment_export_wav, container, false)
        rootView.findViewById<EditText>(R.id.fileNameEditText)?.setText(FilesUtils.removeExtension(mActivity?.viewModel?.getProjectUserFileName()))
        rootView.findViewById<RecyclerView>(R.id.filesRecyclerView)?.layoutManager = LinearLayoutManager(mActivity)
        rootView.findViewById<View>(R.id.exportButton)?.setOnClickListener {
            export()
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, "Export WAV")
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
        val wavFile = File(directory, "$fileName.wav")
        MainActivityProjectUtils.exportProjectToMidi(mActivity?.midiProject, midiFile.path)
        mActivity?.fluidSynthService?.render(midiFile.path, wavFile.path, null)
        midiFile.delete()
        Toast.makeText(mActivity, if (wavFile.exists()) "WAV file exported" else "WAV file not exported", Toast.LENGTH_SHORT).show()
        refreshFileList()
    }

    /**
     * The first row, when the folder has a parent, goes up one folder.
     */
    private fun refreshFileList() {
        val items = ArrayList<ExportWavFilesAdapter.Item>()
        directory?.parentFile?.let { items.add(ExportWavFilesAdapter.Item(it.path, "..", true)) }
        directory?.listFiles()?.sorted()?.forEach {
            if (it.isDirectory || it.name.endsWith(".wav")) items.add(ExportWavFilesAdapter.Item(it.path, it.name, false))
        }
        requireView().findViewById<TextView>(R.id.directoryTextView)?.text = directory?.path
        requireView().findViewById<RecyclerView>(R.id.filesRecyclerView)?.adapter = ExportWavFilesAdapter(mActivity, items, this)
    }

    override fun onItemClick(holder: ExportWavFilesAdapter.MyViewHolder, position: Int, path: String?, action: Int) {
        if (path == null) return
        when (action) {
            ExportWavFilesAdapter.ACTION_DEFAULT -> {
                val file = File(path)
                if (file.isDirectory) {
                    directory = file
                    refreshFileList()
                } else {
                    requireView().findViewById<EditText>(R.id.fileNameEditText)?.setText(FilesUtils.removeExtension(file.name))
                }
            }
            ExportWavFilesAdapter.ACTION_DELETE -> FragmentsUtils.showDeleteDialogFragment(mActivity, path, this)
            ExportWavFilesAdapter.ACTION_RENAME -> FragmentsUtils.showRenameDialogFragment(mActivity, path, this)
        }
    }

    override fun onFileDeleted(fileDeleted: Boolean, path: String?) = refreshFileList()

    override fun onFileRenamed(fileRenamed: Boolean, path: String?) = refreshFileList()
}
