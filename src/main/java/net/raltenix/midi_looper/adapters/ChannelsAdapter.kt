/*
 * Shows the project's channels as RecyclerView rows and turns taps into listener calls that carry
 * an action code. Each row gets its label, a drum icon when the channel type equals
 * MidiProjectChannel.TYPE_DRUMS, and an options button. Tapping the row sends ACTION_DEFAULT,
 * while the button opens a popup menu whose two entries send ACTION_PROGRAM or ACTION_SETTINGS.
 * Both paths read the row index back from a view tag written during binding, so the listener
 * receives the position as of the last bind.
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
import androidx.core.view.MenuCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import net.raltenix.midi_looper.R
import net.raltenix.midi_project.MidiProjectChannel

class ChannelsAdapter(val context: Context?, private val items: ArrayList<ChannelsAdapter.Item>?, internal val listener: MyOnItemClickListener) : RecyclerView.Adapter<ChannelsAdapter.MyViewHolder>() {

    /**
     * type may be null, and such a channel is drawn like any non-drum channel.
     */
    class Item(val id: Int, val channelLabel: String?, val type: Int?)

    interface MyOnItemClickListener {
        fun onItemClick(holder: MyViewHolder, position: Int, action: Int)
    }

    class MyViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {
        val channelLabelTextView: TextView?
        val typeImageView: ImageView?
        val optionMenuImageButton: ImageButton?

        init {
            channelLabelTextView = view.findViewById(R.id.channelLabelTextView)
            typeImageView = view.findViewById(R.id.typeImageView)
            optionMenuImageButton = view.findViewById(R.id.optionMenuImageButton)
        }


    }

    /**
     * These codes are passed as the third argument of onItemClick, so one listener can tell a row
     * tap from the two menu choices.
     */
    companion object {
        const val ACTION_DEFAULT = 0
        const val ACTION_PROGRAM = 1
        const val ACTION_SETTINGS = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelsAdapter.MyViewHolder {
        // create a new view

        val v = LayoutInflater.from(this.context).inflate(R.layout.adapter_item_channel, parent, false)
        return MyViewHolder(v, viewType)
    }

    override fun getItemCount(): Int {
        return if (this.items != null) this.items.size else -1
    }

    override fun onBindViewHolder(holder: ChannelsAdapter.MyViewHolder, position: Int) {
        val item = if (this.items != null) this.items[position] else null
        holder.channelLabelTextView?.setText(item?.channelLabel)
        // A null type compares unequal to TYPE_DRUMS, so the icon is hidden. INVISIBLE keeps its
        // space so labels line up.
        holder.typeImageView?.setVisibility(if (item?.type == MidiProjectChannel.TYPE_DRUMS) View.VISIBLE else View.INVISIBLE)
        // The button carries its own copy of the position because the menu handlers read the tag
        // from the button, not from the row view.
        holder.optionMenuImageButton?.setTag(position)
        holder.optionMenuImageButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Without a context no popup can be built, so the tap is ignored.
                context?.let {
                    val menu = PopupMenu(it, view)
                    menu.getMenuInflater().inflate(R.menu.adapter_item_channels_item, menu.getMenu())
                    MenuCompat.setGroupDividerEnabled(menu.getMenu(), true)
                    menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            // Closing first means the popup is gone before the listener reacts to
                            // the choice.
                            menu.dismiss()

                            when (item.getItemId()) {
                                R.id.channelItemProgram -> {
                                    val position = view?.tag ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Int")
                                    listener.onItemClick(holder, position as Int, ChannelsAdapter.ACTION_PROGRAM)
                                }
                                R.id.channel_item_settings -> {
                                    val position = view?.tag ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Int")
                                    listener.onItemClick(holder, position as Int, ChannelsAdapter.ACTION_SETTINGS)
                                }
                            }

                            // Returning true marks every click as handled, including ids not
                            // matched above, which then do nothing.
                            return true
                        }
                    })

                    menu.show()
                }
            }
        })
        // The row's tag and the button's tag are set from the same position, so a row tap and a
        // menu choice report the same index.
        holder.view.setTag(position)
        holder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val position = view?.tag ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Int")
                listener.onItemClick(holder, position as Int, ChannelsAdapter.ACTION_DEFAULT)
            }
        })
    }
}
