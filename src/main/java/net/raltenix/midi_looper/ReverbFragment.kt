/*
 * Shows and edits the FluidSynth reverb settings: one checkbox sets the active flag, and four seek
 * bar rows set room size, damping, width and level. User edits go to mainActivity.midiProject
 * tagged with INPUT_ID. Displayed values are read back from mainActivity.fluidSynthService.
 * Setting changes come back through onFluidSynthSettingsIntChanged and
 * onFluidSynthSettingsNumChanged, which refresh the matching control; a change tagged INPUT_ID
 * updates only the labels and leaves the bar where the user put it. onCreate must set mainActivity
 * before the views are built, and onResume rebuilds the rows each time.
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
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

class ReverbFragment : Fragment()
{
    /**
     * Host activity, cast in onCreate; every use goes through ?., so without a host, edits and
     * reads do nothing.
     */
    private var mainActivity: MainActivity? = null
    /**
     * Set in onCreateView; only initReverbActiveCheckBox reads it, while the other methods use
     * requireView().
     */
    private var rootView: View? = null

    companion object
    {
        const val TAG = "reverb_fragment"

        // Row count held as a Double; the loops turn (NUMBER_OF_SEEKBAR - 1).toInt() into the
        // index range 0..3.
        private const val NUMBER_OF_SEEKBAR = 4.0
        private const val REVERB_ROOM_SIZE_MIN = 0.0
        private const val REVERB_ROOM_SIZE_MAX = 1.0
        private const val REVERB_DAMPING_MIN = 0.0
        private const val REVERB_DAMPING_MAX = 1.0
        private const val REVERB_WIDTH_MIN = 0.0
        // Width is the only 0..100 range, so progress 50 writes 50.0 here, where the other
        // settings would get 0.5.
        private const val REVERB_WIDTH_MAX = 100.0
        private const val REVERB_LEVEL_MIN = 0.0
        private const val REVERB_LEVEL_MAX = 1.0

        // seekbar index
        private const val REVERB_TYPE_ROOM_SIZE = 0
        private const val REVERB_TYPE_DAMP = 1
        private const val REVERB_TYPE_WIDTH = 2
        private const val REVERB_TYPE_LEVEL = 3

        // Tags writes made by this fragment so the change callbacks can tell its own edits from
        // others; the reset menu writes with 0 instead.
        private const val INPUT_ID = 6565

        fun newInstance() = ReverbFragment()
    }

    /**
     * The listener is attached before refreshReverbActiveCheckBox sets isChecked, so a refresh
     * that flips the box also fires it and writes that state back tagged INPUT_ID.
     */
    private fun initReverbActiveCheckBox()
    {
        val reverbEnableCheckBox = rootView?.findViewById<CheckBox>(R.id.reverbEnableCheckBox)

        reverbEnableCheckBox?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener
        {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean)
            {
                // Checked writes 1 and unchecked writes 0.
                mainActivity?.midiProject?.setFluidSynthSettingsInt("synth.reverb.active",
                    if (isChecked) { 1 } else { 0 }, INPUT_ID)
            }
        })
        refreshReverbActiveCheckBox()
    }

    /**
     * Rows must exist before refreshUI(true) can find them by child index, so loadSeekBarsViews
     * runs first.
     */
    private fun initViews()
    {
        loadSeekBarsViews()
        initReverbActiveCheckBox()
        refreshUI(true)
    }

    private fun loadSeekBarsViews()
    {
        // If there is no host activity, no inflater is found and the whole build is skipped,
        // leaving the layout as it was.
        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        inflater?.let {
            // Clears the rows from an earlier resume so repeated onResume calls do not stack
            // duplicate rows.
            requireView().findViewById<LinearLayout>(R.id.seekbarsLayout)?.removeAllViews()

            // Each row is added in order, so its child index equals i, which refreshSeekBarValue
            // relies on through getChildAt.
            for (i in 0..(NUMBER_OF_SEEKBAR - 1).toInt())
            {
                // The parent is passed only to get layout params; attachToRoot is false because
                // the row is added explicitly on the next line.
                val rowLayout = inflater.inflate(R.layout.fragment_reverb_seekbar, requireView().findViewById(R.id.seekbarsLayout), false) as ViewGroup
                requireView().findViewById<LinearLayout>(R.id.seekbarsLayout)?.addView(rowLayout)
                val reverbSeekBar = rowLayout.findViewById<SeekBar>(R.id.seekBar)

                // Every row starts from reverbLevel.toInt(); refreshUI(true) in initViews then
                // sets each row's own progress.
                if (mainActivity?.fluidSynthService != null)
                {
                    reverbSeekBar?.progress = mainActivity?.fluidSynthService?.reverbLevel?.toInt() ?: 0
                }

                reverbSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener
                {
                    // Only user moves write the setting, tagged INPUT_ID; progress set by
                    // refreshUI(true) is not written back.
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean)
                    {
                        // The i captured for this row picks the setting; an index outside 0..3
                        // writes nothing.
                        if (fromUser) when (i)
                        {
                            REVERB_TYPE_ROOM_SIZE ->
                            {
                                // Progress 20 gives 1.0 * 20 * 0.01 + 0.0 = 0.2.
                                val reverbRoomSize: Double = ((REVERB_ROOM_SIZE_MAX - REVERB_ROOM_SIZE_MIN) * progress * 0.01) + REVERB_ROOM_SIZE_MIN
                                mainActivity?.midiProject?.setFluidSynthSettingsNum("synth.reverb.room-size", reverbRoomSize, INPUT_ID)
                            }
                            REVERB_TYPE_DAMP ->
                            {
                                val reverbDamping = ((REVERB_DAMPING_MAX - REVERB_DAMPING_MIN) * progress * 0.01) + REVERB_DAMPING_MIN
                                mainActivity?.midiProject?.setFluidSynthSettingsNum("synth.reverb.damp", reverbDamping, INPUT_ID)
                            }
                            REVERB_TYPE_WIDTH ->
                            {
                                // Progress 50 gives 100.0 * 0.01 * 50 + 0.0 = 50.0.
                                val reverbWidth = ((REVERB_WIDTH_MAX - REVERB_WIDTH_MIN) * 0.01 * progress) + REVERB_WIDTH_MIN
                                mainActivity?.midiProject?.setFluidSynthSettingsNum("synth.reverb.width", reverbWidth, INPUT_ID)
                            }
                            REVERB_TYPE_LEVEL ->
                            {
                                val reverbLevel = ((REVERB_LEVEL_MAX - REVERB_LEVEL_MIN) * progress * 0.01) + REVERB_LEVEL_MIN
                                mainActivity?.midiProject?.setFluidSynthSettingsNum("synth.reverb.level", reverbLevel, INPUT_ID)
                            }
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?){}
                    override fun onStopTrackingTouch(seekBar: SeekBar?){}
                })
            }
        }
    }

    /**
     * Checked only when the service reports exactly 1; with no service, the comparison is false
     * and the box is cleared.
     */
    private fun refreshReverbActiveCheckBox()
    {
        val reverbEnableCheckBox = requireView().findViewById<CheckBox>(R.id.reverbEnableCheckBox)
        reverbEnableCheckBox?.isChecked = mainActivity?.fluidSynthService?.settingsGetInt("synth.reverb.active") == 1
    }

    /**
     * Maps the service value into progress as (value - min) / (max - min) * 100, truncated by
     * toInt(). It always rewrites the name and value labels, but moves the bar only when
     * refreshSeekbar is true.
     */
    private fun refreshSeekBarValue(seekBarIndex: Int, refreshSeekbar: Boolean)
    {
        // Rejects -1 from unknown keys and any index without a row; a missing layout gives a
        // childCount of 0, so every index returns early.
        if (seekBarIndex < 0 || seekBarIndex >= (requireView().findViewById<LinearLayout>(R.id.seekbarsLayout)?.childCount ?: 0))
        {
            return
        }

        val fluidSynthService: FluidSynthService? = mainActivity?.fluidSynthService
        val rowLayout: ViewGroup? = requireView().findViewById<LinearLayout>(R.id.seekbarsLayout)?.getChildAt(seekBarIndex) as ViewGroup?

        var seekbarProgress = 0
        var seekbarName: String? = null
        var seekbarValue: String? = null

        when (seekBarIndex)
        {
            REVERB_TYPE_ROOM_SIZE ->
            {
                seekbarName = String.format(getString(R.string.reverb_room_size))
                seekbarValue = String.format(getString(R.string.float_two_decimal), fluidSynthService?.reverbRoomSize)
                // A room size of 0.2 gives (0.2 - 0.0) / 1.0 * 100 = 20.
                seekbarProgress = (((fluidSynthService?.reverbRoomSize ?: 0.0) - REVERB_ROOM_SIZE_MIN) / (REVERB_ROOM_SIZE_MAX - REVERB_ROOM_SIZE_MIN) * 100).toInt()
            }
            REVERB_TYPE_DAMP ->
            {
                seekbarName = String.format(getString(R.string.reverb_damping))
                seekbarValue = String.format(getString(R.string.float_two_decimal), fluidSynthService?.reverbDamping)
                seekbarProgress = (((fluidSynthService?.reverbDamping ?: 0.0) - REVERB_DAMPING_MIN) / (REVERB_DAMPING_MAX - REVERB_DAMPING_MIN) * 100).toInt()
            }
            REVERB_TYPE_WIDTH ->
            {
                seekbarName = String.format(getString(R.string.reverb_width))
                seekbarValue = String.format(getString(R.string.float_two_decimal), fluidSynthService?.reverbWidth)
                // A width of 0.5 gives 0.5 / 100 * 100 = 0.5, which truncates to progress 0.
                seekbarProgress = (((fluidSynthService?.reverbWidth ?: 0.0) - REVERB_WIDTH_MIN) / (REVERB_WIDTH_MAX - REVERB_WIDTH_MIN) * 100).toInt()
            }
            REVERB_TYPE_LEVEL ->
            {
                seekbarName = String.format(getString(R.string.level))
                seekbarValue = String.format(getString(R.string.float_two_decimal), fluidSynthService?.reverbLevel)
                seekbarProgress = (((fluidSynthService?.reverbLevel ?: 0.0) - REVERB_LEVEL_MIN) / (REVERB_LEVEL_MAX - REVERB_LEVEL_MIN) * 100).toInt()
            }
        }

        // Skipped for this fragment's own edits so the bar the user is dragging is not moved to a
        // truncated round-trip value.
        if (refreshSeekbar)
        {
            rowLayout?.let {

                rowLayout.findViewById<SeekBar>(R.id.seekBar)?.progress = seekbarProgress
            }
        }

        val seekbarTextView = rowLayout?.findViewById<TextView>(R.id.seekbarTextView)
        val valueTextView = rowLayout?.findViewById<TextView>(R.id.valueTextView)

        seekbarTextView?.text = seekbarName
        valueTextView?.text = seekbarValue
    }

    private fun setReverb(reverbRoomSize: Double, damping: Double, width: Double, level: Double, fluidSynthService: FluidSynthService?)
    {
        refreshUI(false)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Null when there is no host; a host of any other activity type makes the cast throw.
        mainActivity = activity as MainActivity?
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater)
    {
        inflater.inflate(R.menu.fragment_reverb, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // Needed so onCreateOptionsMenu is called and the reset item appears.
        setHasOptionsMenu(true)
        rootView = inflater.inflate(R.layout.fragment_reverb, container, false)
        return rootView
    }

    fun onFluidSynthSettingsIntChanged(index: String, value: Int, inputId: Int)
    {
        // Callbacks can arrive while the fragment has no view; without this return, the refresh
        // methods would reach requireView() and throw.
        view ?: return
        Log.d("Volcano", "Volcano ReverbFragment::onFluidSynthSettingsIntChanged() index: $index, value: $value, inputId: $inputId")

        // Own writes are skipped because the checkbox already shows the state the user chose.
        if (index == "synth.reverb.active" && inputId != INPUT_ID)
        {
            refreshReverbActiveCheckBox()
        }
    }

    fun onFluidSynthSettingsNumChanged(index: String, value: Double, inputId: Int)
    {
        view ?: return
        Log.d("Volcano", "Volcano ReverbFragment::onFluidSynthSettingsNumChanged() index: $index, value: $value, inputId: $inputId")

        // Only the four reverb keys map to a row; any other key becomes -1, which
        // refreshSeekBarValue ignores.
        val seekBarIndex: Int = when (index)
        {
            "synth.reverb.room-size" -> REVERB_TYPE_ROOM_SIZE
            "synth.reverb.damp" -> REVERB_TYPE_DAMP
            "synth.reverb.width" -> REVERB_TYPE_WIDTH
            "synth.reverb.level" -> REVERB_TYPE_LEVEL
            else -> -1
        }

        // Passes false for the fragment's own edits, so only the labels change; other sources also
        // move the bar.
        refreshSeekBarValue(seekBarIndex, inputId != INPUT_ID)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        return when (item.itemId)
        {
            R.id.fragmentReverbActionReset ->
            {
                // The defaults are tagged 0 rather than INPUT_ID, so the change callbacks treat
                // them as outside edits and move the checkbox and bars to match.
                mainActivity?.midiProject?.setFluidSynthSettingsInt("synth.reverb.active", 1, 0)
                mainActivity?.midiProject?.setFluidSynthSettingsNum("synth.reverb.room-size", 0.2, 0)
                mainActivity?.midiProject?.setFluidSynthSettingsNum("synth.reverb.damp", 0.0, 0)
                mainActivity?.midiProject?.setFluidSynthSettingsNum("synth.reverb.width", 0.5, 0)
                mainActivity?.midiProject?.setFluidSynthSettingsNum("synth.reverb.level", 0.9, 0)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume()
    {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectName(mainActivity, getString(R.string.reverb))
        // Runs on every resume, so rows are rebuilt from the service's current values, including
        // changes made while the fragment was paused.
        initViews()
    }

    override fun onStart()
    {
        super.onStart()
    }

    /**
     * Public entry point; false refreshes only the name and value labels, and true also
     * repositions each bar.
     */
    fun refreshUI(refreshSeekbar: Boolean)
    {
        for (i in 0..(NUMBER_OF_SEEKBAR - 1).toInt())
        {
            refreshSeekBarValue(i, refreshSeekbar)
        }
    }
}
