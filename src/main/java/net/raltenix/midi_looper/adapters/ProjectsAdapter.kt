/*
 * Shows a list of files and directories as RecyclerView rows, each with a folder or project icon,
 * the file name and an overflow menu button. Each row's root view and menu button carry the file
 * path as their tag, and every click reads the tag back and hands it to the listener with one of
 * the action codes. A plain row tap sends the default action. The menu offers rename, move and
 * delete for files and only rename for directories, and it is hidden for catalog entries.
 */
package net.raltenix.midi_looper.adapters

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

import net.raltenix.midi_looper.R

class ProjectsAdapter(
    val context: Context?,
    private val items: ArrayList<ProjectsAdapterFile>?,
    private val listener: MyOnItemClickListener
) : RecyclerView.Adapter<ProjectsAdapter.MyViewHolder>() {

    /**
     * These action codes are passed as the third argument of onItemClick, so the listener can tell
     * which gesture or menu entry caused the call.
     */
    companion object {
        const val ACTION_DEFAULT = 0
        const val ACTION_DELETE = 1
        const val ACTION_RENAME = 2
        const val ACTION_MOVE = 3
    }

    override fun getItemCount(): Int {
        return items?.size ?: -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself. The viewType is only
        // stored on the holder.
        LayoutInflater.from(context).inflate(R.layout.fragment_project_project_adapter_item, parent, false).apply {
            return MyViewHolder(this, viewType)
        }
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val item = items?.get(position)
        val file = item?.file

        // A path that is neither a file nor a directory, such as one that no longer exists, hides
        // both icons.
        holder.folderImage?.visibility = if (file?.isDirectory == true) View.VISIBLE else View.GONE
        holder.folderImage?.contentDescription =
            context?.getString(
                R.string.separator_string_dash_string,
                context.getString(R.string.file_dialog_directory),
                file?.name
            )

        holder.projectImage?.visibility = if (file?.isFile == true) View.VISIBLE else View.GONE
        holder.projectImage?.contentDescription =
            context?.getString(
                R.string.separator_string_dash_string,
                context.getString(R.string.file_dialog_file),
                file?.name
            )

        holder.titleView?.text = file?.name

        // The click handler reads the path back from the tag when the click happens, so it reports
        // whatever this recycled row was last bound to.
        holder.view?.tag = file?.path
        holder.view?.setOnClickListener { view ->
            listener.onItemClick(holder, view?.tag as String?, ACTION_DEFAULT)
        }

        holder.menuImageButton?.tag = file?.path
        // The menu stays visible unless fromCatalog is true, which includes the case of a null
        // item.
        holder.menuImageButton?.visibility = if (item?.fromCatalog != true) View.VISIBLE else View.GONE

        holder.menuImageButton?.setOnClickListener { button ->
            context?.let {
                // The file or directory check runs again on every button press, so a path that has
                // since vanished opens no menu.
                if (file?.isFile == true) {
                    PopupMenu(it, button).apply {
                        menuInflater.inflate(R.menu.fragment_projects_project, menu)
                        setOnMenuItemClickListener { item ->
                            dismiss()
                            when (item.itemId) {
                                R.id.rename ->
                                    listener.onItemClick(holder, button?.tag as String?, ACTION_RENAME)

                                R.id.move ->
                                    listener.onItemClick(holder, button?.tag as String?, ACTION_MOVE)

                                R.id.delete ->
                                    listener.onItemClick(holder, button?.tag as String?, ACTION_DELETE)
                            }
                            // Returning true marks the menu click as handled, even for an id that
                            // matched no branch.
                            return@setOnMenuItemClickListener true
                        }
                        show()
                    }
                } else if (file?.isDirectory == true) {
                    PopupMenu(it, button).apply {
                        menuInflater.inflate(R.menu.fragment_projects_directory, menu)
                        setOnMenuItemClickListener { item ->
                            dismiss()
                            when (item.itemId) {
                                R.id.rename -> listener.onItemClick(holder, button?.tag as String?, ACTION_RENAME)
                            }
                            return@setOnMenuItemClickListener true
                        }
                        show()
                    }
                }
            }
        }
    }

    /**
     * Child views are looked up once per inflated row and reused on every rebind.
     */
    class MyViewHolder(
        view: View,
        viewType: Int
    ) : RecyclerView.ViewHolder(view) {
        val view = view
        val viewType = viewType
        val folderImage = view.findViewById<ImageView>(R.id.folderImage)
        val projectImage = view.findViewById<ImageView>(R.id.projectImage)
        val titleView = view.findViewById<TextView>(R.id.title)
        val menuImageButton = view.findViewById<ImageButton?>(R.id.menuImageButton)
    }

    /**
     * The fromCatalog flag only controls whether the row's menu button is shown.
     */
    class ProjectsAdapterFile(
        val file: File,
        val fromCatalog: Boolean
    )

    interface MyOnItemClickListener {
        fun onItemClick(item: MyViewHolder?, path: String?, action: Int)
    }
}
