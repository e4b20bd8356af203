package net.raltenix.midi_looper

import java.io.File
import net.raltenix.midi_looper.adapters.ExportMidiFilesAdapter
import net.raltenix.midi_looper.utils.MainActivityProjectUtils

/**
 * Writes the project as a .mid file under a typed name in the folder shown (the given folder, or
 * the app folder).
 */
class ExportMidiFragment : ExportFileFragment(R.layout.fragment_export_midi, "MIDI", "mid"), ExportMidiFilesAdapter.MyOnItemClickListener {

    companion object {
        const val TAG = "export_midi_fragment"

        fun newInstance(dirPath: String?): ExportMidiFragment = withDirectory(ExportMidiFragment(), dirPath)
    }

    override fun write(file: File): Boolean = MainActivityProjectUtils.exportProjectToMidi(mActivity?.midiProject, file.path)

    override fun createAdapter(rows: List<Triple<String, String, Boolean>>) =
        ExportMidiFilesAdapter(mActivity, rows.mapTo(ArrayList()) { (path, label, upFolder) -> ExportMidiFilesAdapter.Item(path, label, upFolder) }, this)

    override fun onItemClick(item: ExportMidiFilesAdapter.MyViewHolder?, position: Int, path: String?, action: Int) = onItemAction(path, action)
}
