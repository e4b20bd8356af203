package net.raltenix.midi_looper

import java.io.File
import net.raltenix.midi_looper.adapters.ExportOggFilesAdapter

/**
 * Renders the project to an .ogg file under a typed name in the folder shown (the given folder,
 * or the app folder).
 */
class ExportOggFragment : ExportFileFragment(R.layout.fragment_export_ogg, "OGG", "ogg"), ExportOggFilesAdapter.MyOnItemClickListener {

    companion object {
        const val TAG = "export_ogg_fragment"

        fun newInstance(dirPath: String?): ExportOggFragment = withDirectory(ExportOggFragment(), dirPath)
    }

    override fun write(file: File): Boolean = render(file)

    override fun createAdapter(rows: List<Triple<String, String, Boolean>>) =
        ExportOggFilesAdapter(mActivity, rows.mapTo(ArrayList()) { (path, label, upFolder) -> ExportOggFilesAdapter.Item(path, label, upFolder) }, this)

    // Open, offered on files only, takes the file's name like a tap.
    override fun onItemClick(item: ExportOggFilesAdapter.MyViewHolder, position: Int, path: String?, action: Int) =
        onItemAction(path, if (action == ExportOggFilesAdapter.ACTION_OPEN) ACTION_DEFAULT else action)
}
