/*
 * Lists paths as rows, with a file or folder icon, and sends taps and menu choices back to one
 * listener. A tap on a row reports ACTION_DEFAULT with that row's path. The row's menu button
 * opens a popup whose entries depend on what the path is on disk: delete and rename for a regular
 * file, and rename only for a directory. Every outcome goes through the single onItemClick
 * callback as an action code, and the listener decides what each action does. The items list is
 * only read here.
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

class ExportMidiFilesAdapter(val context: Context?, private val items: ArrayList<Item>?,
                             private val listener: MyOnItemClickListener): RecyclerView.Adapter<ExportMidiFilesAdapter.MyViewHolder>() {

    interface MyOnItemClickListener {
        /**
         * Single entry point for every row event, where action is one of the ACTION_ constants
         * below and path is the tapped item's path.
         */
        fun onItemClick(item: MyViewHolder?, position: Int, path: String?, action: Int)
    }

    companion object {
        const val ACTION_DEFAULT = 0
        const val ACTION_DELETE = 1
        const val ACTION_RENAME = 2
    }
    class Item(val path: String, val label: String, val upFolder: Boolean)
    override fun getItemCount(): Int {
        return items?.size ?: -1
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val midiItem: Item? = items?.get(position)

        // The File is rebuilt on each bind, so the icons show the disk state at bind time. A path
        // that is neither a file nor a directory, such as a missing one, hides both icons.
        val midiPath = File(midiItem?.path)

        holder.text?.text = midiItem?.label

        holder.fileIconImageView?.visibility = if(midiPath.isFile) View.VISIBLE else View.GONE
        holder.directoryIconImageView?.visibility = if(midiPath.isDirectory) View.VISIBLE else View.GONE

        holder.view?.tag = position
        // The click reads the position back from the view's tag and looks the item up again, so it
        // reports whichever item sits at that index when tapped.
        holder.view?.setOnClickListener {
            val midiMenuItem: Item? = items?.get(it.tag as Int)
            listener.onItemClick(holder, it.tag as Int, midiMenuItem?.path, ACTION_DEFAULT)
        }

        holder.exportMidiMenuImageButton?.tag = position

        // isFile and isDirectory are checked again on each tap, so the menu matches the disk at
        // tap time. Without a context, or for a path that is neither, no menu opens.
        holder.exportMidiMenuImageButton?.setOnClickListener { view ->
            if(context != null) {
                if(midiPath.isFile) {

                    val popupMenu = PopupMenu(context, view)
                    popupMenu.menuInflater.inflate(
                            R.menu.fragment_export_midi_file,
                            popupMenu.menu)
                    // The popup closes before dispatch. Returning true marks the menu click as
                    // handled even when the id matches neither entry.
                    popupMenu.setOnMenuItemClickListener { item ->
                        popupMenu.dismiss()

                        val midiMenuItem: Item? = items?.get(view.tag as Int)

                        if(item.itemId == R.id.delete) {
                            listener.onItemClick(holder, view.tag as Int, midiMenuItem?.path, ACTION_DELETE)
                        } else if(item.itemId == R.id.rename) {
                            listener.onItemClick(holder, view.tag as Int, midiMenuItem?.path, ACTION_RENAME)
                        }

                        true
                    }

                    popupMenu.show()
                } else if(midiPath.isDirectory) {
                    // A directory's menu offers only rename, so ACTION_DELETE is never sent for a
                    // directory.
                    val popupMenu = PopupMenu(context, view)
                    popupMenu.menuInflater.inflate(
                            R.menu.fragment_export_midi_directory,
                            popupMenu.menu)
                    popupMenu.setOnMenuItemClickListener { item ->
                        popupMenu.dismiss()

                        val midiMenuItem: Item? = items?.get(view.tag as Int)

                        if(item.itemId == R.id.rename) {
                            listener.onItemClick(holder, view.tag as Int, midiMenuItem?.path, ACTION_RENAME)
                        }

                        true
                    }

                    popupMenu.show()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(context).inflate(
                R.layout.fragment_export_midi_file,
                parent, false)
        return MyViewHolder(itemView, viewType)
    }

    /**
     * Each view is looked up once per holder and is null if the layout lacks that id, so binding
     * skips the missing ones.
     */
    class MyViewHolder(val view: View, val viewType: Int): RecyclerView.ViewHolder(view) {
        val fileIconImageView: ImageView? = view.findViewById(R.id.fileIconImageView)
        val directoryIconImageView: ImageView? = view.findViewById(R.id.directoryIconImageView)

        val exportMidiMenuImageButton: ImageButton? = view.findViewById(R.id.exportMidiMenuImageButton)

        val text: TextView? = view.findViewById(R.id.text)
    }
}
