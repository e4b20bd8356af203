/*
 * Binds a list of sound-font program entries to RecyclerView rows and reports row taps to the
 * caller. onCreateViewHolder inflates one row layout, and MyViewHolder looks up its child views
 * once. onBindViewHolder copies an Item's labels into them, shows or hides the selection mark and
 * stores the row position in the view tag. A tap reads that tag back and passes the holder, the
 * position and ACTION_DEFAULT to MyOnItemClickListener, which decides what the tap does.
 */
package net.raltenix.midi_looper.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import net.raltenix.midi_looper.R

class ChannelProgramAdapter(
        val context: Context?,
        private val items: ArrayList<ChannelProgramAdapter.Item>?,
        private val listener: MyOnItemClickListener
) : RecyclerView.Adapter<ChannelProgramAdapter.MyViewHolder>() {

    /**
     * One row's data: this adapter reads only label, soundFontLabel, bankLabel and selected, and
     * leaves the other fields unread.
     */
    class Item(val soundfontPath: String?, val soundfontId: Int, val banknum: Int, val num: Int, val label: String?, val soundFontLabel: String, val bankLabel: String, var selected: Boolean)

    interface MyOnItemClickListener {
        fun onItemClick(holder: MyViewHolder, position: Int, action: Int)
    }

    /**
     * Each view is looked up by id once per holder. A field stays null when the inflated layout
     * lacks that id, and the safe calls in onBindViewHolder then skip it.
     */
    class MyViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {
        val labelTextView: TextView?
        val soundFontTextView: TextView?
        val channelProgramBankTextView: TextView?
        val selectedImageView: ImageView?

        init {
            labelTextView = view.findViewById(R.id.channelProgramLabelTextView)
            soundFontTextView = view.findViewById(R.id.channelProgramSoundFontTextView)
            channelProgramBankTextView = view.findViewById(R.id.channelProgramBankTextView)
            selectedImageView = view.findViewById(R.id.channelProgramSelectedImageView)
        }
    }

    companion object {
        const val ACTION_DEFAULT = 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelProgramAdapter.MyViewHolder {
        // create a new view
        val v = LayoutInflater.from(this.context).inflate(R.layout.adapter_item_channel_program, parent, false)
        return MyViewHolder(v, viewType)
    }

    override fun getItemCount(): Int {
        return if (this.items != null) this.items.size else -1
    }

    override fun onBindViewHolder(holder: ChannelProgramAdapter.MyViewHolder, position: Int) {
        val item = if (this.items != null) this.items[position] else null
        holder.labelTextView?.setText(item?.label)
        holder.soundFontTextView?.setText(item?.soundFontLabel)
        holder.channelProgramBankTextView?.setText(item?.bankLabel)
        // INVISIBLE rather than GONE keeps the mark's space, so labels stay aligned whether or not
        // a row is selected.
        holder.selectedImageView?.setVisibility(if (item?.selected == true) View.VISIBLE else View.INVISIBLE)
        holder.view.setTag(position)
        holder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The tag holds the position stored at bind time, not the holder's live adapter
                // position, and a missing tag throws here.
                val position = view?.tag ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Int")

                listener.onItemClick(holder, position as Int, ChannelProgramAdapter.ACTION_DEFAULT)
            }
        })
    }
}
