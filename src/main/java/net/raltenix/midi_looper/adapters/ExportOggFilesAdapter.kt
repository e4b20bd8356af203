/*
 * Shows a list of file-system entries as RecyclerView rows and sends every tap to one listener as
 * an action code together with the row holder, position and path. Each row shows a file or folder
 * icon based on what its path is on disk when the row is bound. Tapping the row body sends
 * ACTION_DEFAULT. The menu button opens a popup: a file gets open, rename and delete, and a
 * directory gets only rename. The row position is stored in view tags at bind time and read back
 * when a click arrives.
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

class ExportOggFilesAdapter(
    val context: Context?,
    private val items: ArrayList<Item>?,
    private val listener: MyOnItemClickListener) :
    RecyclerView.Adapter<ExportOggFilesAdapter.MyViewHolder>() {
    /**
     * When the list is null this returns -1 rather than 0.
     */
    override fun getItemCount(): Int = items?.size?:-1

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = items?.get(position)
        // This File is captured by the menu-button handler, so its isFile and isDirectory checks
        // run again against the disk at click time, not only at bind time.
        val file = File(item?.path)
        holder.text?.text = item?.label
        // A path that is neither a file nor a directory, such as one that no longer exists, hides
        // both icons.
        holder.fileIconImageView?.visibility = if (file.isFile) View.VISIBLE else View.GONE
        holder.directoryIconImageView?.visibility = if (file.isDirectory) View.VISIBLE else View.GONE
        // Storing the position in the tag lets the click handler look up the entry from the view
        // it receives.
        holder.view?.tag = position
        holder.view?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // The entry is fetched at click time, so the path sent is whatever sits at that
                // index in the list when the tap happens.
                val item = items?.get(view?.tag as Int)
                listener.onItemClick(
                    item = holder,
                    position = view?.tag as Int,
                    path = item?.path,
                    action = ACTION_DEFAULT
                )
            }
        })
        holder.exportWavMenuImageButton?.tag = position
        holder.exportWavMenuImageButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // Without a context no popup is built, and the tap does nothing.
                context?.let {
                    // The branch uses the file's state at the moment of the tap. If the path has
                    // been removed since binding, neither branch runs and no menu appears.
                    if (file.isFile) {
                        val menu = PopupMenu(context, view)
                        menu.menuInflater.inflate(R.menu.fragment_export_ogg_file, menu.menu)
                        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                                override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                                    // The popup is closed before the listener runs, so a listener
                                    // that opens a dialog or changes the list does not leave the
                                    // menu on screen.
                                    menu.dismiss()
                                    val item = items?.get(view?.tag as Int)
                                    when (menuItem.itemId) {
                                        R.id.open -> listener.onItemClick(
                                            item = holder,
                                            position = view?.tag as Int,
                                            path = item?.path,
                                            action = ACTION_OPEN
                                        )
                                        R.id.rename -> listener.onItemClick(
                                            item = holder,
                                            position = view?.tag as Int,
                                            path = item?.path,
                                            action = ACTION_RENAME
                                        )
                                        R.id.delete -> listener.onItemClick(
                                            item = holder,
                                            position = view?.tag as Int,
                                            path = item?.path,
                                            action = ACTION_DELETE
                                        )
                                    }
                                    // Returning true marks the menu click as handled for every
                                    // item id, including ids that no branch matched.
                                    return true
                                }

                        })
                        menu.show()
                    } else if (file.isDirectory) {
                        val menu = PopupMenu(context, view)
                        // Directories get a separate menu resource, and only its rename entry
                        // sends an action.
                        menu.menuInflater.inflate(R.menu.fragment_export_wav_directory, menu.menu)
                        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                                menu.dismiss()
                                val item = items?.get(view?.tag as Int)
                                when (menuItem.itemId) {
                                    R.id.rename -> listener.onItemClick(
                                        item = holder,
                                        position = view?.tag as Int,
                                        path = item?.path,
                                        action = ACTION_RENAME
                                    )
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
        // Inflating against the parent gives the row the right layout params, and attachToRoot
        // stays false because RecyclerView attaches the row itself.
        return MyViewHolder(LayoutInflater.from(context).inflate(R.layout.fragment_export_wav_file, parent, false), viewType)
    }

    /**
     * The view lookups may return null, and binding uses safe calls, so a layout without one of
     * these views simply skips it.
     */
    class MyViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view){
        val fileIconImageView: ImageView? = view.findViewById(R.id.fileIconImageView)
        val directoryIconImageView: ImageView? = view.findViewById(R.id.directoryIconImageView)
        val exportWavMenuImageButton: ImageButton? = view.findViewById(R.id.exportWavMenuImageButton)
        val text: TextView? = view.findViewById(R.id.text)
    }

    /**
     * The adapter reads only path, for disk checks and callbacks, and label, for the row text.
     */
    class Item(
            val path: String,
            val label: String,
            val upFolder: Boolean
    )

    interface MyOnItemClickListener {
        /**
         * The action argument is one of the companion constants, and position is the index read
         * from the clicked view's tag.
         */
        fun onItemClick(item: MyViewHolder, position: Int, path: String?, action: Int)
    }

    companion object {
        const val ACTION_DEFAULT = 0
        const val ACTION_DELETE = 1
        const val ACTION_RENAME = 2
        const val ACTION_OPEN = 3
    }

}
