/*
 * Shows an array of File entries in a RecyclerView, one row per entry, and turns row taps and
 * popup-menu choices into calls on a single MyOnItemClickListener. Each bind writes the entry's
 * path into the view tags, and the click handlers read the path back from the clicked view's tag.
 * The listener therefore gets the row's path, or null, plus one of the ACTION_ constants naming
 * the chosen operation.
 */
package net.raltenix.filedialog.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import net.raltenix.filedialog.R

/**
 * RecyclerView adapter listing files and directories, with a popup menu per item
 * to delete, rename or move it.
 */
class FilePathAdapter(val context: Context?, private val items: Array<File>?, internal val listener: MyOnItemClickListener) : RecyclerView.Adapter<FilePathAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        // A null items array counts as empty, so the list shows no rows instead of failing.
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // RecyclerView only binds positions below getItemCount, so this index is in range whenever
        // items is non-null.
        val item = items?.get(position)

        // set data
        holder.folderImage?.visibility = if (item?.isDirectory == true) View.VISIBLE else View.GONE
        // An entry that is neither a file nor a directory, such as a path that no longer exists,
        // shows neither icon.
        holder.fileImage?.visibility = if (item?.isFile == true) View.VISIBLE else View.GONE
        holder.titleView?.text = item?.name
        // The click handler reads the path back from the clicked view's tag rather than from the
        // item captured here.
        holder.view?.tag = item?.path

        // listeners
        holder.view?.setOnClickListener {
            this.listener.onItemClick(holder, it?.tag as String?, ACTION_DEFAULT)
        }

        // Every bind overwrites both tags, so a recycled row reports the path of its latest bind.
        holder.menuImageButton?.tag = item?.path
        // The menu depends on the entry type: files get delete, rename and move, directories get
        // only rename, and other entries or a null context get no menu at all.
        holder.menuImageButton?.setOnClickListener { v ->
            context?.let { context ->
                if (item?.isFile == true) {
                    val menu = PopupMenu(context, v)
                    menu.menuInflater.inflate(R.menu.filedialog_file, menu.menu)

                    menu.setOnMenuItemClickListener { menuItem ->

                        menu.dismiss()
                        // The menu is closed before the listener runs, and returning true marks
                        // the click as handled; item ids not listed are ignored.
                        when (menuItem.itemId) {
                            R.id.delete -> {
                                listener.onItemClick(holder, v?.tag as String?, ACTION_DELETE)
                            }
                            R.id.rename -> {
                                listener.onItemClick(holder, v?.tag as String?, ACTION_RENAME)
                            }
                            R.id.move -> {
                                listener.onItemClick(holder, v?.tag as String?, ACTION_MOVE)
                            }
                        }
                        true
                    }
                    menu.show()
                } else if (item?.isDirectory == true) {
                    val menu = PopupMenu(context, v)
                    menu.menuInflater.inflate(R.menu.filedialog_directory, menu.menu)

                    menu.setOnMenuItemClickListener { menuItem ->

                        menu.dismiss()
                        // Only rename is handled, matching the directory menu.
                        when (menuItem.itemId) {
                            R.id.rename -> {
                                listener.onItemClick(holder, v?.tag as String?, ACTION_RENAME)
                            }
                        }
                        true
                    }
                    menu.show()
                }
            }

        }
    }

    /**
     * Every row uses the same layout; parent supplies layout params while attachToRoot is false,
     * because RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // create a new view
        val view = LayoutInflater.from(context).inflate(R.layout.filedialog_file_path_adapter_item, parent, false)
        return MyViewHolder(view, viewType)
    }

    /**
     * Child views are looked up once per holder and reused on each bind; each is nullable and
     * stays null if the layout lacks that id.
     */
    class MyViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {
        val folderImage: ImageView? = view.findViewById(R.id.folderImage)
        val fileImage: ImageView? = view.findViewById(R.id.fileImage)
        val titleView: TextView? = view.findViewById(R.id.title)
        val menuImageButton: ImageButton? = view.findViewById(R.id.menuImageButton)
    }

    companion object {
        /**
         * Action codes passed as the third argument of onItemClick: 0 for a plain row tap, the
         * others for the matching menu entry.
         */
        const val ACTION_DEFAULT = 0
        const val ACTION_DELETE = 1
        const val ACTION_RENAME = 2
        const val ACTION_MOVE = 3
    }

    interface MyOnItemClickListener {
        fun onItemClick(item: MyViewHolder, path: String?, action: Int)
    }
}
