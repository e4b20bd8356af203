/*
 * Shows a list of tracks in a RecyclerView, one row per Item with only its label filled in, and
 * reports clicks to one listener as a position plus an ACTION_ code. A row tap reports
 * ACTION_DEFAULT, while the option button opens a popup menu whose delete and settings entries
 * report ACTION_DELETE and ACTION_SETTINGS. Positions come from view tags written in
 * onBindViewHolder, so each click reports the position from the row's most recent bind.
 */
package net.raltenix.midi_looper.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import net.raltenix.midi_looper.R

class TracksAdapter(val context: Context?, private val items: ArrayList<Item>?, internal val listener: MyOnItemClickListener) : RecyclerView.Adapter<TracksAdapter.MyViewHolder>() {




    /**
     * Apart from ACTION_DEFAULT these values differ from SequencesItemAdapter's same-named codes
     * (settings is 2 here, 4 there), so a listener must compare against TracksAdapter's constants.
     */
    companion object{
        const val ACTION_DEFAULT = 0
        const val ACTION_DELETE = 1
        const val ACTION_SETTINGS = 2
    }


    override fun getItemCount(): Int {
        return items?.size ?: -1
    }


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item =  items?.get(index=position)

        holder.trackLabelTextView?.apply {
            text = item?.trackLabel
        }

        holder.optionMenuImageButton?.apply {
            tag = position
        }


        // The listener is replaced on every bind; the popup needs a non-null adapter context and
        // anchors to the tapped button, whose tag supplies the position.
        holder.optionMenuImageButton?.apply {
        setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // the adapter's context, not the button's
                val adapterContext = this@TracksAdapter.context
                if (adapterContext != null) {
                    val menu = PopupMenu(adapterContext, view)
                    menu.menuInflater.inflate(R.menu.adapter_item_tracks_item, menu.menu)

                    androidx.core.view.MenuCompat.setGroupDividerEnabled(menu.menu, true)

                    menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener{
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            menu.dismiss()
                            // Unknown menu ids are consumed without notifying the listener,
                            // because true is returned in every case.
                            when(item.itemId){
                                R.id.track_item_delete ->{
                                    listener.onItemClick(holder,view?.tag as Int, action =
                                        ACTION_DELETE)
                                }

                                R.id.track_item_settings -> {
                                    listener.onItemClick(holder,view?.tag as Int, action = ACTION_SETTINGS)
                                }
                            }
                        return true            }

                })
                    menu.show()
                }
            }
         })
        }


        // A row tap reads the tag set on the line just before and reports ACTION_DEFAULT.
        holder.view?.tag = position
        holder.view?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                listener.onItemClick(holder, view?.tag as Int , action =  ACTION_DEFAULT)
            }
        })




    }





    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_item_track, parent, false)
        return MyViewHolder(view, viewType)    }


    /** ViewHolder */
    class MyViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {
        /**
         * Nullable because findViewById returns null if the layout lacks the id; binding skips
         * missing views.
         */
        val trackLabelTextView: TextView? = view.findViewById(R.id.trackLabelTextView)
        val optionMenuImageButton : ImageButton? = view.findViewById(R.id.optionMenuImageButton)

    }


    /** ViewHolder Item */
    class Item(val id: Int, val trackLabel: String?) {

    }


    /** Adapter Listener */
    interface MyOnItemClickListener {
        fun onItemClick(item : MyViewHolder, position: Int, action: Int)
    }
}
