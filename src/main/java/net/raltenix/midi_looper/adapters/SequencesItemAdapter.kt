/*
 * Binds a list of sequence entries to RecyclerView rows and reports row, play-button and
 * popup-menu clicks to one listener as a position plus an ACTION_ code. onCreateViewHolder
 * inflates a row, MyViewHolder looks up its child views once, and onBindViewHolder fills them from
 * the SequencesItemAdapterItem at that position. Each clickable view stores the bound position in
 * its tag, and the click handlers read it back, so a click reports the position from that row's
 * latest bind.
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
import androidx.core.view.MenuCompat
import androidx.recyclerview.widget.RecyclerView

import net.raltenix.midi_looper.R

class SequencesItemAdapter(val context: Context?, private val items: ArrayList<SequencesItemAdapterItem>?, internal val listener: MyOnItemClickListener) : RecyclerView.Adapter<SequencesItemAdapter.MyViewHolder>() {




    companion object{
        const val ACTION_DEFAULT = 0
        const val ACTION_PLAY = 1
        const val ACTION_DELETE = 2
        const val ACTION_DUPLICATE = 3
        const val ACTION_SETTINGS = 4
    }


    override fun getItemCount(): Int {
        return items?.size ?: -1
    }


    /**
     * Runs whenever a holder is shown for a position, including recycled holders, so every click
     * listener is set again here and replaces the one left from the holder's previous item.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item =  items?.get(index=position)

        holder.labelTextView?.apply {
            text = item?.label
        }


        holder.timeSignatureTextView?.apply {
            text = item?.timeSignatureText
        }


        holder.playButton?.apply {
            tag = position
        }

        // Play button and loop text are shown in turn: a playing item hides the button (INVISIBLE
        // keeps its layout space) and shows the loop text, otherwise the reverse.
        holder.playButton?.apply {
            visibility = if (item?.playing == true) View.INVISIBLE else View.VISIBLE
        }

        holder.playButton?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    listener.onItemClick(holder,view?.tag as Int, action = ACTION_PLAY)
                }
            })
        }


        holder.playingLoopTextView?.apply {
            visibility = if (item?.playing == true) View.VISIBLE else View.INVISIBLE
        }
        // Loop text is refreshed only for a playing item; for a non-playing item the old text
        // stays but is hidden by the visibility set above.
        if(item?.playing == true)
            holder.playingLoopTextView?.apply {
               text = item.playingSequenceLoopText
            }

        holder.numberOfBarTextView?.apply {
            text = item?.numberOfBarText
        }


        // Tapping anywhere on the row reports ACTION_DEFAULT with the position stored in the row's
        // tag.
        holder.view?.tag = position
        holder.view?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                listener.onItemClick(holder, view?.tag as Int , action =  ACTION_DEFAULT)
            }
        })

        holder.optionMenuImageButton?.apply {
            tag = position
        }



        // The popup anchors to the tapped option button, whose tag supplies the position for both
        // menu actions; no menu appears when the adapter holds a null context.
        holder.optionMenuImageButton?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    // the adapter's context, not the button's
                    val adapterContext = this@SequencesItemAdapter.context
                    if (adapterContext != null) {
                        val menu = PopupMenu(adapterContext, view)
                        menu.menuInflater.inflate(R.menu.item_sequence, menu.menu)

                        MenuCompat.setGroupDividerEnabled(menu.menu, true)

                        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener{
                            override fun onMenuItemClick(item: MenuItem): Boolean {
                                menu.dismiss()
                                // Only duplicate and settings reach the listener; any other menu
                                // id is consumed silently, since true is returned in every case.
                                when(item.itemId){
                                    R.id.item_sequence_duplicate ->{
                                        listener.onItemClick(holder,view?.tag as Int, action = ACTION_DUPLICATE)
                                    }

                                    R.id.item_sequence_settings -> {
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




    }





    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false so the parent's layout params apply while RecyclerView attaches
        // the row itself.
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_item_sequences_item, parent, false)
        return MyViewHolder(view, viewType)    }


    /** ViewHolder */
    class MyViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {

        /**
         * Each view is nullable because findViewById returns null when the layout lacks that id,
         * and binding skips null views through ?.apply.
         */
        val playButton: ImageButton? = view.findViewById(R.id.playButton)
        val labelTextView: TextView? = view.findViewById(R.id.labelTextView)
        val timeSignatureTextView: TextView? = view.findViewById(R.id.timeSignatureTextView)
        val numberOfBarTextView: TextView? = view.findViewById(R.id.numberOfBarTextView) // bars number
        val playingLoopTextView: TextView? = view.findViewById(R.id.sequencesItemPlayingLoopTextView)


        val optionMenuImageButton : ImageButton? = view.findViewById(R.id.optionMenuImageButton)

    }


    /** ViewHolder Item */
    class SequencesItemAdapterItem(
           var sequenceId: Int,
            var label: String?,
           val timeSignatureText: String?,
           val numberOfBarText: String?,
           var playing:Boolean,
           var playingSequenceLoopText: String) {

    }


    /** Adapter Listener */
    interface MyOnItemClickListener {
        fun onItemClick(item : MyViewHolder, position: Int, action: Int)
    }
}
