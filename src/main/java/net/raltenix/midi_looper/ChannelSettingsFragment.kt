/*
 * Shows and edits one MIDI channel of the activity's project: its program and bank, its SoundFont,
 * and one seek-bar row per controller. The channel index comes from the fragment arguments set by
 * newInstance. onResume rebuilds the program button, the controller rows and the debug text.
 * Seek-bar moves are written to the project with INPUT_ID as their source. When the project
 * reports a controller change through onChangeChannelCc, the matching row is refreshed, and the
 * seek bar is moved only if the change came from somewhere else.
 */
package net.raltenix.midi_looper

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.io.File
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midi_project.MidiProject

class ChannelSettingsFragment : Fragment() {

    /**
     * Set in onCreate from the hosting activity; it stays null if the fragment is attached to any
     * other activity type.
     */
    private var mainActivity: MainActivity? = null
    private var midiProject: MidiProject? = null
    private var rootView: View? = null
    private var menu: Menu? = null
    /**
     * Stays -1 only when the fragment has no arguments; with arguments but no key, Bundle.getInt
     * gives 0.
     */
    private var channelIndex = -1
    private var programsStrings = arrayOf<String>()
    private var controllersStrings = arrayOf<String>()

    companion object {
        const val TAG = "channel_settings_fragment"
        const val ARG_CHANNEL_INDEX = "channelIndex"
        // Tags changes made by this fragment's seek bars, so refreshCcLayout can tell its own
        // edits from outside ones.
        const val INPUT_ID = 8715516

        // Use this factory instead of the constructor, so the index is stored in arguments and
        // survives fragment re-creation.
        fun newInstance(channelIndex: Int): ChannelSettingsFragment {
            val fragment = ChannelSettingsFragment()
            val args = Bundle()
            args.putInt(ARG_CHANNEL_INDEX, channelIndex)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Inflates one controller row without attaching it, wires its buttons, then appends it. The
     * row's position in ccsLayout must equal ccType, because refreshCcLayout finds it with
     * getChildAt(ccType).
     */
    private fun initCcLayout(ccType: Int) {
        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        val ccLayout = inflater?.inflate(
            R.layout.fragment_channel_settings_cc,
            requireView().findViewById<View>(R.id.ccsLayout) as LinearLayout,
            false
        ) as ViewGroup?
        val clearButton = ccLayout?.findViewById<View>(R.id.clearCcButton) as ImageButton?
        clearButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Writes -1 straight onto the channel; the refresh below then reads a negative
                // value and hides the row.
                mainActivity?.midiProject?.getChannel(channelIndex)?.setCc(ccType, -1)
                refreshCcLayout(ccType, 0)
            }
        })
        val seekBar = ccLayout?.findViewById<View>(R.id.ccSeekBar) as SeekBar?
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Maps progress, treated as a percentage, to the MIDI range 0–127 with integer
                    // division: for example, progress 50 gives 6350 / 100 = 63.
                    val newCcValue = progress * 127 / 100
                    mainActivity?.midiProject?.setChannelCc(
                        channelIndex,
                        ccType,
                        newCcValue,
                        INPUT_ID
                    )
                }
            }

            override fun onStartTrackingTouch(seek: SeekBar) {}
            override fun onStopTrackingTouch(seek: SeekBar) {}
        })
        (requireView().findViewById<View>(R.id.ccsLayout) as LinearLayout?)?.addView(ccLayout)
        refreshCcLayout(ccType, 0)
    }

    /**
     * Clears existing rows first, because onResume calls this on every resume and would otherwise
     * append duplicate rows. It then adds rows in ascending ccType order, which keeps child index
     * equal to controller number.
     */
    private fun initCcsLayout() {
        (requireView().findViewById<View>(R.id.ccsLayout) as LinearLayout?)?.removeAllViews()
        val ccCount = midiProject?.getChannel(channelIndex)?.ccs?.size ?: 0
        for (ccType in 0 until ccCount) {
            initCcLayout(ccType)
        }
    }

    private fun initProgramButton() {
        val button = requireView().findViewById<Button>(R.id.programButton)

        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                FragmentsUtils.showChannelProgramFragment(mainActivity, channelIndex)
            }
        })
        refreshProgramButton()
    }

    /**
     * Hides the row when the channel has no value for this controller (negative, or the channel
     * missing). The label reads from controllersStrings, so the array needs an entry for every
     * ccType.
     */
    private fun refreshCcLayout(ccType: Int, inputId: Int) {
        val cc = mainActivity?.midiProject?.getChannel(channelIndex)?.getCc(ccType) ?: -1
        val ccLayout = requireView().findViewById<View>(R.id.ccsLayout) as LinearLayout?
        val ccView = ccLayout?.getChildAt(ccType) as ViewGroup?
        ccView?.visibility = if (cc >= 0) View.VISIBLE else View.GONE
        val textView = ccView?.findViewById<View>(R.id.ccTextView) as TextView?
        textView?.text = "$ccType (${controllersStrings[ccType]}) = $cc"
        // Changes made by this fragment's own seek bar don't move the seek bar back
        if (inputId != INPUT_ID) {
            val seekbar = ccView?.findViewById<View>(R.id.ccSeekBar) as SeekBar?
            seekbar?.progress = cc * 100 / 127
        }
    }

    /**
     * Lists the channel's fields one per line; fields of a missing channel are printed as "null"
     * by string concatenation.
     */
    private fun refreshDebugView() {
        Log.d("Volcano", "Volcano TrackSettingsFragment::refreshDebugView()")
        var debugString = ""
        val channel = midiProject?.getChannel(channelIndex)
        debugString += "- id: " + channel?.id + "\n"
        debugString += "- number: " + channel?.number + "\n"
        debugString += "- label: " + channel?.label + "\n"
        debugString += "- type: " + channel?.type + "\n"
        debugString += "- programSoundFontPath: " + channel?.programSoundFontPath + "\n"
        debugString += "- programBankNum: " + channel?.programBanknum + "\n"
        debugString += "- program: " + channel?.program + "\n"
        debugString += "- mute: " + channel?.mute + "\n\n"
        debugString += "\n\r"
        val textView = requireView().findViewById<TextView>(R.id.debugTextView)
        textView.text = debugString
    }

    private fun refreshProgramButton() {
        val channel = mainActivity?.midiProject?.getChannel(channelIndex)
        // The preset name comes from the synth service, not from the project, so the label shows
        // what the synth actually has loaded for this channel.
        val preset = mainActivity?.fluidSynthService?.getChannelPreset(channelIndex)
        val programButton = requireView().findViewById<Button>(R.id.programButton)
        programButton.text = getString(
            R.string.separator_decimal_dot_space_string,
            channel?.program,
            preset?.name
        )
        var soundFontName = getString(R.string.default__attr)
        // With no SoundFont path, the default label is shown; otherwise the file name without
        // extension is used, so "piano.sf2" shows as "piano".
        if (channel?.programSoundFontPath != null) {
            val soundFont = File(channel.programSoundFontPath)
            soundFontName = soundFont.nameWithoutExtension
        }
        val soundFontTextView = requireView().findViewById<TextView>(R.id.soundFontTextView)
        soundFontTextView.text = getString(
            R.string.separator_string_colon_string,
            getString(R.string.soundfont),
            soundFontName
        )
        val bankNumTextView = requireView().findViewById<TextView>(R.id.bankNumTextView)
        bankNumTextView.text = getString(
            R.string.separator_string_colon_string,
            getString(R.string.bank),
            channel?.programBanknum.toString()
        )
    }

    /**
     * Returns early while there is no view, since refreshCcLayout calls requireView, which throws
     * before onCreateView or after the view is destroyed.
     */
    fun onChangeChannelCc(channelNumber: Int, type: Int, inputId: Int) {
        view ?: return
        if (channelNumber == channelIndex) {
            refreshCcLayout(type, inputId)
        }
    }

    /**
     * Resolves the arguments, the activity and the project, and loads the General MIDI name arrays
     * once, before any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        channelIndex = arguments?.getInt(ARG_CHANNEL_INDEX) ?: -1
        mainActivity = activity as MainActivity?
        midiProject = mainActivity?.midiProject
        programsStrings = resources.getStringArray(R.array.gm_program_array)
        controllersStrings = resources.getStringArray(R.array.gm_controller_array)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_channel_settings, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_channel_settings, container, false)
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.fragmentSequenceSettingsActionDuplicate -> {
                return true
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectName(
            mainActivity,
            getString(R.string.channel_with_number, channelIndex + 1)
        )
        initProgramButton()
        initCcsLayout()
        refreshDebugView()
    }
}
