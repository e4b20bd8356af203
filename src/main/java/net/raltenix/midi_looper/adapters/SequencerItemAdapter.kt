/*
 * A RecyclerView adapter that shows sequencer items as rows and reports taps to a single listener.
 * Binding stores each row's position in the tag of the row and of its buttons. The play button,
 * the row itself and the options popup menu each send that position and an action code to the
 * listener. Play state is read from the items only at bind time, so the caller must change an item
 * and rebind it to move the play button and loop text.
 */
package net.raltenix.midi_looper.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuCompat
import androidx.recyclerview.widget.RecyclerView

import net.raltenix.midi_looper.R

/**
 * The context inflates the rows and builds the popup menus.
 */
class SequencerItemAdapter(val context: Context?, private val items: ArrayList<SequencerItemAdapterItem>?, private val listener: MyOnItemClickListener) : RecyclerView.Adapter<SequencerItemAdapter.MyViewHolder>() {

    /**
     * Only label, numberOfLoopText, playing and playingSequenceLoopText are read by this adapter.
     */
    class SequencerItemAdapterItem(
        var sequenceId: Int,
        var numberOfLoop: Int,
        var numberOfLoopText: String?,
        var label: String?,
        val timeSignatureText: String?,
        val numberOfBarText: String?,
        var playing: Boolean,
        var playingSequenceLoopText: String)

    override fun getItemCount(): Int {
        /**
         * Returns the size of the list when one was supplied.
         */
        items?.let {
            return items.count()
        }
        return -1
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = items?.get(position)

        holder.sequencerItemLabelTextView?.text = item?.label

        // The position is kept in the tag so that the click handlers read the position from the
        // latest bind, not a captured value.
        holder.playButton?.tag = position
        // The play button and the playing-loop text swap visibility: while playing is true the
        // button is hidden and the loop text is shown. INVISIBLE keeps the row layout fixed.
        holder.playButton?.visibility = if (item?.playing == true) View.INVISIBLE else View.VISIBLE

        holder.playButton?.setOnClickListener {
            listener.onItemClick(holder, it.tag as Int, ACTION_PLAY)
        }

        holder.playingLoopTextView?.visibility = if (item?.playing == true) View.VISIBLE else View.INVISIBLE
        // The text is set only while playing; otherwise the older text stays but cannot be seen.
        if(item?.playing == true) {
            holder.playingLoopTextView?.text = item.playingSequenceLoopText
        }

        holder.loopTextView?.text = item?.numberOfLoopText

        holder.view.tag = position
        holder.view.setOnClickListener {
            listener.onItemClick(holder, it.tag as Int, ACTION_DEFAULT)
        }

        holder.sequencerItemOptionMenuImageButton?.tag = position
        holder.sequencerItemOptionMenuImageButton?.setOnClickListener {
            // With a null context, tapping the options button does nothing.
            if (context != null) {
                val menu = PopupMenu(context, it)
                menu.menuInflater.inflate(R.menu.adapter_item_sequencer_item, menu.menu)
                MenuCompat.setGroupDividerEnabled(menu.menu, true)
                // Returns true for every menu item, even an id that matches no branch, so each
                // click counts as handled.
                menu.setOnMenuItemClickListener {menuItem ->
                    menu.dismiss()
                    // the position is read from the tag of the clicked option button
                    when (menuItem.itemId) {
                        // Here `it` is the options button from the outer lambda, because the inner
                        // lambda names its own parameter menuItem.
                        R.id.sequencer_item_sequence_settings -> listener.onItemClick(holder, it.tag as Int, ACTION_SEQUENCE_SETTINGS)
                        R.id.sequencer_item_sequence_duplicate -> listener.onItemClick(holder, it.tag as Int, ACTION_SEQUENCE_DUPLICATE)
                        R.id.sequencer_item_settings -> listener.onItemClick(holder, it.tag as Int, ACTION_ITEM_SETTINGS)
                        R.id.sequencer_item_duplicate -> listener.onItemClick(holder, it.tag as Int, ACTION_DUPLICATE)
                        R.id.sequencer_item_delete -> listener.onItemClick(holder, it.tag as Int, ACTION_DELETE)
                    }
                    true
                }
                menu.show()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_item_sequencer_item, parent, false)
        return MyViewHolder(view, viewType)
    }

    interface MyOnItemClickListener {
        /**
         * action is one of the ACTION_ constants in the companion object.
         */
        fun onItemClick(item: MyViewHolder, position: Int, action: Int)
    }

    /**
     * Each view is nullable because findViewById returns null when the layout lacks that id, and
     * binding uses safe calls to skip such views.
     */
    class MyViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {
        val playButton: ImageButton? = view.findViewById(R.id.playButton)
        val sequencerItemLabelTextView: TextView? = view.findViewById(R.id.sequencerItemLabelTextView)
        val loopTextView: TextView? = view.findViewById(R.id.sequencerItemLoopTextView)
        val playingLoopTextView: TextView? = view.findViewById(R.id.sequencerItemPlayingLoopTextView)
        val sequencerItemOptionMenuImageButton: ImageButton? = view.findViewById(R.id.sequencerItemOptionMenuImageButton)
    }

    companion object {
        /**
         * These are distinct codes from 0 to 6, passed to onItemClick to say which control was
         * used.
         */
        const val ACTION_DEFAULT = 0
        const val ACTION_PLAY = 1
        const val ACTION_DUPLICATE = 2
        const val ACTION_DELETE = 3
        const val ACTION_ITEM_SETTINGS = 4
        const val ACTION_SEQUENCE_DUPLICATE = 5
        const val ACTION_SEQUENCE_SETTINGS = 6
    }
}
