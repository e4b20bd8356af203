package net.raltenix.midi_looper

import java.io.File
import net.raltenix.midi_looper.adapters.ExportWavFilesAdapter

/**
 * Renders the project to a .wav file under a typed name in the folder shown (the given folder,
 * or the app folder).
 */
class ExportWavFragment : ExportFileFragment(R.layout.fragment_export_wav, "WAV", "wav"), ExportWavFilesAdapter.MyOnItemClickListener {

    companion object {
        const val TAG = "export_wav_fragment"

        fun newInstance(dirPath: String?): ExportWavFragment = withDirectory(ExportWavFragment(), dirPath)
    }

    override fun write(file: File): Boolean = render(file)

    override fun createAdapter(rows: List<Triple<String, String, Boolean>>) =
        ExportWavFilesAdapter(mActivity, rows.mapTo(ArrayList()) { (path, label, upFolder) -> ExportWavFilesAdapter.Item(path, label, upFolder) }, this)

    override fun onItemClick(holder: ExportWavFilesAdapter.MyViewHolder, position: Int, path: String?, action: Int) = onItemAction(path, action)
}
