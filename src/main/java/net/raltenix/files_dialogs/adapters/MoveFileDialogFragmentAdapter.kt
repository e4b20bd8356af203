/*
 * Lists an array of files as rows, each showing a folder or file icon and the file's name, with
 * the file's path stored as the tag on both the row and its menu button. Tapping a row reports
 * ACTION_DEFAULT. The menu button on a regular file opens a popup whose delete, rename and move
 * entries report the matching action code, all through the one MyOnItemClickListener. Directories
 * get no popup, and a null array shows an empty list.
 */
package net.raltenix.files_dialogs.adapters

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
import net.raltenix.files_dialogs.R

class MoveFileDialogFragmentAdapter(val context: Context?, private val items: Array<File>?, val listener: MyOnItemClickListener)
    : RecyclerView.Adapter<MoveFileDialogFragmentAdapter.MyViewHolder>() {

    companion object {
        /**
         * The action codes passed to onItemClick: ACTION_DEFAULT for a row tap, and the others for
         * the popup entries.
         */
        const val ACTION_DEFAULT = 0
        const val ACTION_DELETE = 1
        const val ACTION_RENAME = 2
        const val ACTION_MOVE = 3
    }

    override fun getItemCount(): Int {
        return if (items != null) items.size else 0
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val file = if (items != null) items[position] else null
        // A path that no longer exists is neither a directory nor a file, so both icons are hidden
        // for it.
        holder.folderImage?.visibility = if (file != null && file.isDirectory) View.VISIBLE else View.GONE
        holder.fileImage?.visibility = if (file != null && file.isFile) View.VISIBLE else View.GONE
        holder.titleView?.text = file?.name
        holder.view.tag = file?.path
        // The path is read back from the row's tag when clicked, rather than taken from the bound
        // file.
        holder.view.setOnClickListener { listener.onItemClick(holder, it?.tag as String?, ACTION_DEFAULT) }
        holder.menuImageButton?.tag = file?.path
        holder.menuImageButton?.setOnClickListener {
            if (context != null) {
                if (file != null && file.isFile) {
                    val menu = PopupMenu(context, it)
                    menu.menuInflater.inflate(R.menu.filedialog_file, menu.menu)
                    // Inside this lambda, it is still the clicked menu button, so the path comes
                    // from that button's tag.
                    menu.setOnMenuItemClickListener { item ->
                        menu.dismiss()
                        if (item.itemId == R.id.delete) {
                            listener.onItemClick(holder, it?.tag as String?, ACTION_DELETE)
                        } else if (item.itemId == R.id.rename) {
                            listener.onItemClick(holder, it?.tag as String?, ACTION_RENAME)
                        } else if (item.itemId == R.id.move) {
                            listener.onItemClick(holder, it?.tag as String?, ACTION_MOVE)
                        }
                        // Returns true for every item, so the click counts as handled even for ids
                        // matched by no branch.
                        true
                    }
                    menu.show()
                } else if (file != null
                    && file.isDirectory) {
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Not attached to the parent here, because the RecyclerView attaches the row itself. The
        // viewType is passed through to the holder unchanged.
        return MyViewHolder(LayoutInflater.from(context)
            .inflate(R.layout.dialog_fragment_move_file_adapter_item, parent, false), viewType)
    }

    class MyViewHolder(val view: View, val viewType: Int): RecyclerView.ViewHolder(view) {
        val folderImage: ImageView? = view.findViewById(R.id.folderImage)
        val fileImage: ImageView? = view.findViewById(R.id.fileImage)
        val titleView: TextView? = view.findViewById(R.id.title)
        val menuImageButton: ImageButton? = view.findViewById(R.id.menuImageButton)

    }

    /**
     * Receives the holder, the row's path, and one of the ACTION_ codes above.
     */
    interface MyOnItemClickListener {
        fun onItemClick(item: MyViewHolder, path: String?, action: Int)
    }
}
