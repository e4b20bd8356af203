/*
 * Binds a list of file and directory entries to RecyclerView rows and reports what the user does
 * with them to a single listener. Each row shows its label and a file or directory icon, chosen by
 * checking the path on disk when the row is bound. Tapping the row reports ACTION_DEFAULT. The
 * row's menu button opens a popup whose choices are reported as ACTION_DELETE or ACTION_RENAME.
 * During binding the row position is stored in each view's tag and read back when a click arrives,
 * so the listener receives the holder, that position and the item's path together.
 */
package net.raltenix.midi_looper.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import net.raltenix.midi_looper.R

class ExportWavFilesAdapter(
    val context: Context?,
    private val items: ArrayList<Item>?,
    private val listener: MyOnItemClickListener) : RecyclerView.Adapter<ExportWavFilesAdapter.MyViewHolder>() {

    /**
     * Action codes passed as the last argument of onItemClick, so one callback can tell a plain
     * tap from the two menu choices.
     */
    companion object {
        const val ACTION_DEFAULT = 0
        const val ACTION_DELETE = 1
        const val ACTION_RENAME = 2
    }

    /**
     * An entry to show: path is checked on disk to pick the icon and the menu, and label is the
     * text shown.
     */
    class Item(val path: String, val label: String, val upFolder: Boolean)

    interface MyOnItemClickListener {
        /**
         * Called for every row action; path is taken from the item at the tagged position and is
         * null when the list itself is null.
         */
        fun onItemClick(holder: MyViewHolder, position: Int, path: String?, action: Int)
    }

    class MyViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {

        /**
         * Each lookup is nullable because findViewById returns null for an id the inflated layout
         * lacks, which is why binding uses safe calls throughout.
         */
        val fileIconImageView: ImageView?           = view.findViewById(R.id.fileIconImageView)
        val directoryIconImageView: ImageView?      = view.findViewById(R.id.directoryIconImageView)
        val exportWavMenuImageButton: ImageButton?  = view.findViewById(R.id.exportWavMenuImageButton)
        val text: TextView?                         = view.findViewById(R.id.text)

    }

    override fun getItemCount(): Int {
        return items?.size ?: -1
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val item = items?.get(position)

        val file: File = File(item?.path)

        holder.text?.text = item?.label

        // A path that is neither a file nor a directory, such as one that no longer exists, gets
        // no icon at all.
        holder.fileIconImageView?.visibility =
            if (file.isFile)
                View.VISIBLE
            else
                View.GONE

        holder.directoryIconImageView?.visibility =
            if (file.isDirectory)
                View.VISIBLE
            else
                View.GONE

        // The tag is rewritten on every bind, so a recycled row reports its current position
        // rather than the one it was first bound with.
        holder.view.tag = position

        holder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                val item = items?.get(view?.tag as Int)

                listener.onItemClick(holder, view?.tag as Int, item?.path, ACTION_DEFAULT)
            }
        })

        holder.exportWavMenuImageButton?.tag = position

        holder.exportWavMenuImageButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                if (context != null) {

                    // The file type is checked again at click time, so a path that has vanished
                    // since binding opens no menu.
                    if (file.isFile) {

                        // Files get the menu holding both delete and rename.
                        val menu = PopupMenu(context, view)
                        menu.menuInflater.inflate(R.menu.fragment_export_wav_file, menu.menu)

                        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(menuItem: MenuItem): Boolean {

                                // The popup is closed before the listener runs; the position comes
                                // from the menu button's tag set during binding.
                                menu.dismiss()

                                val item = items?.get(view?.tag as Int)

                                when (menuItem.itemId) {
                                    R.id.delete -> {
                                        listener.onItemClick(holder, view?.tag as Int, item?.path, ACTION_DELETE)
                                    }
                                    R.id.rename -> {
                                        listener.onItemClick(holder, view?.tag as Int, item?.path, ACTION_RENAME)
                                    }
                                }

                                // Returning true marks the menu click as handled, even for an id
                                // that neither branch matches.
                                return true
                            }
                        })

                        menu.show()

                    } else if (file.isDirectory) {

                        // Directories get a menu with rename only, so ACTION_DELETE is never
                        // reported for them.
                        val menu = PopupMenu(context, view)
                        menu.menuInflater.inflate(R.menu.fragment_export_wav_directory, menu.menu)

                        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(menuItem: MenuItem): Boolean {

                                menu.dismiss()

                                val item = items?.get(view?.tag as Int)

                                when (menuItem.itemId) {
                                    R.id.rename -> {
                                        listener.onItemClick(holder, view?.tag as Int, item?.path, ACTION_RENAME)
                                    }
                                }

                                return true
                            }
                        })

                        menu.show()
                    }
                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        // Every view type uses the same row layout; attachToRoot is false because the RecyclerView
        // adds the row itself.
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_export_wav_file, parent, false)

        return MyViewHolder(view, viewType)
    }
}
