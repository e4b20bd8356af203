/*
 * Shows a scrolling log of incoming MIDI messages, one inflated row per message. Raw bytes enter
 * through the four-argument addEvent, which puts a zero delta-time byte in front of them and
 * parses them with the leff MIDI library. It then hands the resulting event, or null, to the
 * five-argument addEvent, which fills the row's columns and appends the row. The options menu
 * clears the log or toggles displayType, which is read only when a row is built, so a toggle
 * changes later rows and not existing ones. onCreate must run first: it loads the controller names
 * and the activity reference that the rows and the toolbar use.
 */
package net.raltenix.midi_looper

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.leff.midi.event.ChannelEvent
import com.leff.midi.event.Controller
import com.leff.midi.event.ExpandedEvent
import com.leff.midi.event.MidiEvent
import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn
import com.leff.midi.event.SystemExclusiveEvent
import com.leff.midi.util.MidiUtil
import com.leff.midi.util.VariableLengthInt
import java.io.ByteArrayInputStream
import java.io.IOException
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

class MidiInputsViewerFragment : Fragment() {


    private var mainActivity : MainActivity? = null
    private var menu: Menu? = null
    private var rootView : View? = null
    /**
     * Controller names indexed by controller number. A Controller row appends the first 10
     * characters of the matching name when the number is in range.
     */
    private var controllersStrings: Array<String>? = null

    /**
     * Read each time addEvent builds a row, and toggled by the hex menu action.
     */
    private var displayType = DISPLAY_TYPE_DEFAULT

    companion object
    {
        const val TAG = "midi_inputs_viewer_dialog_fragment"

        const val DISPLAY_TYPE_DEFAULT = 0
        const val DISPLAY_TYPE_HEX = 1

        fun newInstance() : MidiInputsViewerFragment {
            return MidiInputsViewerFragment()
        }
    }


    /**
     * Builds one row from an already-parsed event, and start and count locate the message inside
     * buffer. event may be null when parsing failed; such a row still appears, with the tick shown
     * as "null" and the type as "Unknown - null".
     */
    fun addEvent(event: MidiEvent?, buffer: ByteArray?, start: Int, count: Int, timestamp: Long)
    {
        // Does nothing without a view, as while the screen waits on the back stack.
        view ?: return
        val inflater : LayoutInflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val eventsLayout = requireView().findViewById<LinearLayout>(R.id.eventsLayout)
        val itemView : LinearLayout = inflater.inflate(
            R.layout.fragment_midi_inputs_viewer_event, eventsLayout, false) as LinearLayout

        // Extract the required data from the event and buffer
        val tick = event?.tick
        itemView.findViewById<TextView>(R.id.tickTextView)?.text =  tick.toString()
        val typeTextView = itemView.findViewById<TextView>(R.id.typeTextView)
        val value0TextView = itemView.findViewById<TextView>(R.id.value0TextView)
        val value1TextView = itemView.findViewById<TextView>(R.id.value1TextView)
        val value2TextView = itemView.findViewById<TextView>(R.id.value2TextView)
        val bytesCountTextView = itemView.findViewById<TextView>(R.id.bytesCountTextView)
        val bytesOffsetTextView = itemView.findViewById<TextView>(R.id.bytesOffsetTextView)
        val bufferSizeTextView = itemView.findViewById<TextView>(R.id.bufferSizeTextView)

        var status = ""
        var type = ""
        // -1 marks a column with no data byte, and "%03d" renders it as "-01".
        var data1 = -1
        var data2 = -1

        when (event) {
            is ChannelEvent -> {
                // The status column shows the first message byte in hex, or the hex of 0 when
                // buffer is null.
                status = MidiUtil.byteToHex(buffer?.get(start) ?: 0)
                itemView.findViewById<TextView>(R.id.channelTextView)?.text = "%02d".format(event.channel)

                when (event) {
                    is NoteOn -> {
                        data1 = event.noteValue
                        data2 = event.velocity
                        type = "Note On"
                    }
                    is NoteOff -> {
                        data1 = event.noteValue
                        data2 = event.velocity
                        type = "Note Off"
                    }
                    is Controller -> {
                        data1= event.controllerType
                        data2 = event.value
                        // The name is appended with no separator, so controller 7 with a name
                        // "Volume" would read "CC - 7Volume".
                        type = "CC - ${event.controllerType}"

                        if(data1 >= 0 && controllersStrings != null && data1 < controllersStrings!!.size)
                            type += controllersStrings!![data1].take(10)
                    }
                    else -> {
                        data1 = -1
                        data2 = -1
                        type = ""
                    }
                }
            }
            is ExpandedEvent -> {
                // Expanded events show their id in decimal, so 248 gives status "248" and type
                // "Expanded  - Timing clock". Ids that are not listed leave the name after the
                // dash empty.
                status = "%03d".format(event.id)
                val eventString = when (event.id) {
                    241 -> "MIDI Time Code Qtr. Frame"
                    248 -> "Timing clock"
                    250 -> "Start"
                    251 -> "Continue"
                    252 -> "Stop"
                    else -> ""
                }
                type = "Expanded  - $eventString"
            }
            is SystemExclusiveEvent -> {
                status = ""
                type = "Type 240 SysEx"
            }
            else -> {
                status = ""
                type = "Unknown - ${event?.javaClass?.toString()}"
            }
        }

        // Hex mode replaces only the type column with the message's raw bytes. The other columns
        // keep their decoded values.
        typeTextView?.text = (if(displayType==DISPLAY_TYPE_HEX) MidiUtil.bytesToHex(buffer?.copyOfRange(start, start + count)) else type)
        value0TextView?.text = status
        value1TextView?.text = "%03d".format(data1)
        value2TextView?.text = "%03d".format(data2)
        bytesCountTextView?.text = count.toString()
        bytesOffsetTextView?.text = start.toString()
        // Prints "null" when buffer is null, because toString is called on the nullable size.
        bufferSizeTextView?.text = buffer?.size.toString()

        // Add the item view to the events layout
        eventsLayout?.addView(itemView)

        // The scroll is posted so that it runs after the new row has been laid out, which puts the
        // new row inside the scroll range.
        requireView().findViewById<ScrollView>(R.id.scrollView)?.post {
            requireView().findViewById<ScrollView>(R.id.scrollView)?.fullScroll(
                View.FOCUS_DOWN)
        }
    }


    /**
     * Entry point for raw bytes. The event parser expects a delta time before the status byte, so
     * the message is copied one position forward into a buffer one byte longer, whose first byte
     * stays 0. For example, count 3 with bytes 90 3C 64 gives 00 90 3C 64.
     */
    fun addEvent(buffer: ByteArray?, start: Int, count: Int, timestamp: Long) {
        // Leave a leading zero byte to serve as the delta time
        val newBuffer : ByteArray
        var event : MidiEvent? = null

        if (buffer != null) {
            newBuffer = ByteArray(count + 1)
            // Copy the bytes after the leading byte
            System.arraycopy(buffer, start, newBuffer, 1, count)
        }
        else {
            // A null buffer becomes an empty stream, and the null buffer itself is still passed on
            // to the row builder.
            newBuffer = ByteArray(0)
        }

        try {
            val stream = ByteArrayInputStream(newBuffer)
            val vli = VariableLengthInt(stream)
            // The leading zero byte reads as a variable-length value of 0. getValue is called
            // twice, so both tick and delta are 0. parseEvent then reads the status and data bytes
            // from the rest of the stream.
            event = MidiEvent.parseEvent(vli.getValue().toLong(),vli.getValue().toLong(),stream)
        } catch (e: IOException) {
            // On failure event stays null, and the row is still added.
            e.printStackTrace()
        }

        addEvent(event, buffer, start, count, timestamp)

    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Kept for the toolbar title and the BPM button. The controller names are loaded here too,
        // before any row can be built.
        mainActivity = activity as MainActivity?
        controllersStrings = resources.getStringArray(R.array.gm_controller_array)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        inflater.inflate(R.menu.fragment_midi_inputs_viewer, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // Stored so that refreshMenu can update the BPM button later; until this runs, refreshMenu
        // does nothing.
        this.menu = menu
        refreshMenu()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_midi_inputs_viewer, container, false)

        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.fragmentMidiInputsViewerActionClear -> {
                val eventsLayout = requireView().findViewById<LinearLayout>(R.id.eventsLayout)
                // Removes every row and leaves the display type as it is.
                eventsLayout?.removeAllViews()

                return true
            }
            R.id.fragmentMidiInputsViewerActionHex-> {
                // Rows already shown keep their format; only rows added afterwards follow the new
                // mode.
                displayType = if(displayType == DISPLAY_TYPE_DEFAULT) DISPLAY_TYPE_HEX else DISPLAY_TYPE_DEFAULT

                return true
            }
        }

        return false
    }

    override fun onResume() {
        super.onResume()

        MainActivityToolbarUtils.refreshTitle(mainActivity,"MIDI Inputs Viewer", "")
    }

    fun refreshMenu() {

        if(menu != null) {
            // If the menu has no such item, the lookup yields null and the text is left unchanged.
            // The BPM is shown as an integer, or as null when there is no project.
            val bpmButton = menu?.findItem(R.id.fragmentLooperActionBpm)?.actionView?.findViewById<Button>(R.id.action_item_button)
            bpmButton?.text = getString(R.string.bpm_with_value_cr, mainActivity?.midiProject?.bpm?.toInt())
        }
    }
}
