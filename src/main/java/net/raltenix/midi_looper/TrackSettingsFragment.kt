/*
 * Shows a screen that creates or edits one track of the host activity's MidiProject, chosen by an
 * action code and a track index that newInstance stores in the fragment arguments. onCreate reads
 * those arguments and takes the project from MainActivity. Each onResume fills the name field and
 * the input-channel spinner from the track. In update mode, listeners write name and channel edits
 * straight into the project. In create mode nothing is written until the toolbar add button calls
 * addTrack, which appends a track and pops the back stack. Spinner position p always maps to
 * channel p - 1, so the first entry is stored as -1.
 */
package net.raltenix.midi_looper

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midi_project.MidiProject

class TrackSettingsFragment : Fragment() {
    /**
     * One of the three ACTION_ codes in the companion; it picks which menu button shows and
     * whether edits are saved live.
     */
    private var action = ACTION_CREATE
    /**
     * Index into the project's tracks, or -1 when no existing track is meant, as in create mode.
     */
    private var trackIndex = -1
    private var menu: Menu? = null
    private var mainActivity: MainActivity? = null
    private var rootView: View? = null
    private var midiProject: MidiProject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Bundle.getInt returns 0 for a missing key, so each elvis default only applies when there
        // are no arguments at all; a bundle without the index key yields track 0.
        this.action = arguments?.getInt(ARG_ACTION) ?: ACTION_CREATE
        this.trackIndex = arguments?.getInt(ARG_TRACK_INDEX) ?: -1

        // The cast throws if the host is another activity type, and gives null when the fragment
        // is not attached.
        this.mainActivity = activity as MainActivity?

        this.midiProject = mainActivity?.midiProject
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.rootView = inflater.inflate(R.layout.fragment_track_settings, container, false)
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_track_settings, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // Kept so refreshMenu can change item visibility later.
        this.menu = menu

        // The add item shows a custom action view, and clicks on that button do not reach
        // onOptionsItemSelected, so the same addTrack is wired to it here.
        this.menu?.findItem(R.id.fragmentTrackSettingsActionAdd)?.actionView
            ?.findViewById<Button>(R.id.action_item_button)
            ?.setOnClickListener {
                addTrack()
            }

        refreshMenu()
    }

    override fun onResume() {
        super.onResume()

        // The title shows the index counted from 1, so index 2 displays as 3.
        MainActivityToolbarUtils.setTitleWithProjectName(
            mainActivity, getString(R.string.track_with_value, trackIndex + 1)
        )

        // These run on every resume, so the fields are refilled from the project each time the
        // screen returns.
        initTrackNameEditText()
        initMidiInputChannelSpinner()
        refreshDebugView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.fragmentTrackSettingsActionAdd -> {
                addTrack()
                return true
            }
            R.id.fragmentTrackSettingsActionDuplicate -> {
                return true
            }
        }
        // Unhandled items return false so other menu handlers can take them.
        return false
    }

    /**
     * Reads the name field and spinner at click time, so whatever the user entered in create mode
     * is saved only here.
     */
    private fun addTrack() {
        val trackNameEditText: EditText? = this.rootView?.findViewById(R.id.trackNameEditText)

        this.mainActivity?.midiProject?.addTrack(-1, trackNameEditText?.text.toString())
        // The new track is the last one; it gets the input channel picked here (position - 1).
        this.mainActivity?.midiProject?.let {
            // If the spinner is not found, position 0 is assumed and the channel becomes -1.
            it.setTrackMidiInputChannelNumber(it.trackCount - 1,
                (this.rootView?.findViewById<Spinner>(R.id.midiInputChannelSpinner)?.selectedItemPosition ?: 0) - 1)
        }

        // Returns to the previous screen once the track exists.
        this.mainActivity?.supportFragmentManager?.popBackStack()
    }

    /**
     * Builds 17 entries: position 0 is the all-channels entry, positions 1 to 16 are channels 1 to
     * 16.
     */
    private fun initMidiInputChannelSpinner() {
        val spinnerArray: MutableList<String> = ArrayList()
        spinnerArray.add(getString(R.string.all_channels))
        for (i in 0..15) {
            // Labels count from 1 while stored channel numbers run 0 to 15, so label 10 is stored
            // as 9.
            spinnerArray.add(String.format(getString(R.string.channel_with_number), (i + 1)))
        }
        // Create an ArrayAdapter using the string array and a default spinner layout
        val spinnerArrayAdapter = ArrayAdapter<String>(
            this.mainActivity as Context,
            android.R.layout.simple_spinner_item,
            spinnerArray
        )
// Specify the layout to use when the list of choices appears
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Apply the adapter to the spinner
        this.requireView().findViewById<Spinner>(R.id.midiInputChannelSpinner)?.setAdapter(spinnerArrayAdapter)

        // Stored channel 9 selects position 10; a missing track or channel falls back to -1 and
        // selects position 0.
        this.requireView().findViewById<Spinner>(R.id.midiInputChannelSpinner)
            .setSelection(
                (
                        this.mainActivity?.midiProject?.getTrack(this.trackIndex)?.midiInputChannelNumber
                            ?: -1
                        ) + 1
            )
        // Only update mode writes the selection back to the project at once. Create mode reads it
        // in addTrack.
        if (this.action == ACTION_UPDATE) {
            this.requireView().findViewById<Spinner>(R.id.midiInputChannelSpinner)
                ?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parentView: AdapterView<*>,
                    selectedItemView: View?,
                    position: Int,
                    id: Long
                ) {
                    // Position 0 writes -1 and position 16 writes 15.
                    mainActivity
                        ?.midiProject
                        ?.setTrackMidiInputChannelNumber(
                            this@TrackSettingsFragment.trackIndex,
                            position - 1
                        )
                }

                override fun onNothingSelected(parentView: AdapterView<*>) {}
            }
        }

        this.refreshMidiInputChannelSpinner()
    }

    private fun initTrackNameEditText() {
        // Update and duplicate modes start from the existing label; create mode leaves the field
        // as inflated.
        if (this.action == ACTION_UPDATE || this.action == ACTION_DUPLICATE) {
            val track = this.midiProject?.getTrack(this.trackIndex)

            val trackNameEditText: EditText? = this.requireView().findViewById(R.id.trackNameEditText)
            trackNameEditText?.setText(track?.label)
        }

        if (this.action == ACTION_UPDATE) {
            val trackNameEditText: EditText? = this.requireView().findViewById(R.id.trackNameEditText)
            trackNameEditText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    // Each finished edit replaces the track's label, so the project always holds
                    // the current text.
                    this@TrackSettingsFragment.midiProject?.getTrack(this@TrackSettingsFragment.trackIndex)?.label = s.toString()
                }
            })
        }
    }

    /**
     * Shows the duplicate button only in duplicate mode and the add button only in create mode;
     * update mode needs neither because its edits are saved as they happen.
     */
    private fun refreshMenu() {
        // show/hide action controls
        this.menu?.findItem(R.id.fragmentTrackSettingsActionDuplicate)?.let { menuItem ->
            menuItem.setVisible(this.action == ACTION_DUPLICATE)
            // The custom action view button takes the item's icon so it looks like a normal menu
            // item.
            menuItem.actionView?.findViewById<Button>(R.id.action_item_button)?.let { button ->
                button.text = this@TrackSettingsFragment.getString(R.string.duplicate)
                button.setCompoundDrawablesWithIntrinsicBounds(menuItem.icon, null, null, null)
            }
        }
        this.menu?.findItem(R.id.fragmentTrackSettingsActionAdd)?.let { menuItem ->
            menuItem.setVisible(this.action == ACTION_CREATE)
            menuItem.actionView?.findViewById<Button>(R.id.action_item_button)?.let { button ->
                button.text = menuItem.title
                button.setCompoundDrawablesWithIntrinsicBounds(menuItem.icon, null, null, null)
            }
        }
    }

    /**
     * Lets other code report a channel change for a track; only the track this screen shows is
     * refreshed.
     */
    fun onChangeTracksMidiInputChannelNumber(trackIndex: Int) {
        // Returns before a view exists or after it is gone, since the refresh calls requireView,
        // which throws then.
        view ?: return
        if (trackIndex == this.trackIndex) {
            this.refreshMidiInputChannelSpinner()
        }
    }

    private fun refreshDebugView() {
    }

    /**
     * Only update mode shows the raw stored number, such as -1 or 0 to 15, not the spinner label.
     */
    private fun refreshMidiInputChannelSpinner() {
        if (this.action == ACTION_UPDATE) {
            this.requireView().findViewById<TextView?>(R.id.midiInputChannelTextView)
                ?.let { textView ->
                    textView.text =
                        (this.midiProject?.getTrack(this.trackIndex)?.midiInputChannelNumber).toString()
                }
        }
    }

    companion object {
        const val TAG = "track_settings_fragment"
        const val ARG_ACTION = "action"
        const val ARG_TRACK_INDEX = "trackIndex"

        const val ACTION_CREATE = 0
        const val ACTION_UPDATE = 1
        const val ACTION_DUPLICATE = 2

        /**
         * Values go into the arguments bundle rather than fields, so the framework restores them
         * when it recreates the fragment.
         */
        fun newInstance(action: Int, trackIndex: Int): TrackSettingsFragment {
            val fragment = TrackSettingsFragment()
            val args = Bundle()
            args.putInt(ARG_ACTION, action)
            args.putInt(ARG_TRACK_INDEX, trackIndex)
            fragment.arguments = args
            return fragment
        }
    }

}
