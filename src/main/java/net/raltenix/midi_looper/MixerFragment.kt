/*
 * Builds a mixer screen with one fader strip for each of channels 0 to 9, made freshly each time
 * the fragment starts. Each strip sends volume (CC 7) and pan (CC 10) changes from user drags to
 * the project, tagged with INPUT_ID, and toggles mute. External callbacks update the strips: CC
 * changes from other inputs move the volume slider, program changes refresh the icon, mute changes
 * set the mute button, and note-on or note-off events highlight the channel number. Strips are
 * located by their child index in fadersLayout, so each method depends on strips being added in
 * channel order. Every public callback returns early when the fragment has no view.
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
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.Fragment

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar
import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn

import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.LeffMidiTools
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

class MixerFragment : Fragment() {
    private var mActivity: MainActivity? = null
    private var mMenu: Menu? = null
    /**
     * Channel numbers in strip order; refreshChannelViewMute maps a channel to its strip through
     * indexOf on this list.
     */
    private var channelsToDisplay = ArrayList<Int>()

    private fun initFader(channel: Int) {
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val midiChannel = mActivity?.midiProject?.getChannel(channel)

        // No strip is built for a channel the project does not return.
        midiChannel?.let { midiChannel ->
            val fader = inflater.inflate(R.layout.fragment_mixer_channel, requireView().findViewById<LinearLayout>(R.id.fadersLayout), false) as ViewGroup?

            fader?.findViewById<ImageButton>(R.id.iconImageButton)?.let { iconImageButton ->
                iconImageButton.setOnClickListener {
                    FragmentsUtils.showChannelProgramFragment(mActivity, channel)
                }
            }

            fader?.findViewById<ViewGroup>(R.id.channelNumberButtonLayout)?.let { channelNumberButtonLayout ->
                channelNumberButtonLayout.setOnClickListener {
                    FragmentsUtils.showChannelProgramFragment(mActivity, channel)
                }
            }

            fader?.findViewById<TextView>(R.id.channelNumberTextView)?.let { channelNumberTextView ->
                channelNumberTextView.text = (channel + 1).toString()
            }

            fader?.findViewById<TextView>(R.id.channelTitleTextView)?.let { channelTitleTextView ->
                TooltipCompat.setTooltipText(channelTitleTextView, getString(R.string.channel_with_number, channel + 1))

                val channelNumber = channel + 1

                var name = channelNumber.toString()
                val presetName = mActivity?.fluidSynthService?.getChannelPreset(channel)?.name

                if (presetName != null) {
                    if (presetName.length > 0) {
                        name = presetName
                    }
                }

                channelTitleTextView.text = name

                channelTitleTextView.setOnClickListener {
                    FragmentsUtils.showChannelProgramFragment(mActivity, channel)
                }
            }

            // Volume fader on range [0 : 100]
            fader?.findViewById<VerticalSeekBar>(R.id.faderSeekbar)?.let {
                it.contentDescription = getString(R.string.channel_with_number, channel + 1)

                it.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        // Programmatic progress changes report fromUser as false, so only drags
                        // are sent and a refresh does not write back to the project.
                        if (fromUser) {
                            // Maps the 0 to 100 slider onto MIDI 0 to 127: 50 gives 63.5,
                            // truncated to 63, and 100 gives 127.
                            val volumeValue = (1.27f * progress).toInt() // For volume seekbar range in [0 : 127]
                            mActivity?.midiProject?.setChannelCc(channel, 7, volumeValue, INPUT_ID)
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar) {}
                })
            }

            fader?.findViewById<SeekBar>(R.id.panSeekbar)?.let {
                // Initial progress is set before the listener is attached, so it is not written
                // back. For example, CC 10 = 64 gives 64 / 127 * 100 = 50.39, shown as 50; an
                // unset pan (-1) is the synth's centre, shown as 50.
                val pan = midiChannel.getCc(10)
                it.progress = if (pan < 0) 50 else (pan.toFloat() / 127 * 100).toInt()

                it.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        // Only user moves send CC 10, as the volume fader does. 100 gives 127.
                        if (fromUser) {
                            val panValue = (1.27f * progress).toInt() // For pan seekbar range in [0 : 127]
                            mActivity?.midiProject?.setChannelCc(channel, 10, panValue, INPUT_ID)
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar) {}
                })
            }

            fader?.findViewById<View>(R.id.muteButton)?.setOnClickListener {
                // Reads the mute state when clicked and sends its inverse; the button's selected
                // state is not changed here.
                mActivity?.midiProject?.setChannelMute(channel, !midiChannel.getMute())
            }

            // The strip must be added before the refresh calls below, because they find it by
            // child index in this layout.
            val layout = requireView().findViewById<LinearLayout>(R.id.fadersLayout)
            layout?.addView(fader)
            refreshChannelViewMute(channel, midiChannel.getMute())
            refreshChannelIcon(channel)
            // Converts 0 to 127 back to 0 to 100. For example, 127 gives 100, and -1 gives -0.79,
            // which toInt truncates to 0.
            refreshVolumeSeekbar(channel, midiChannel.getCc(7).toFloat() / 127 * 100.0f)
        }
    }

    private fun onNoteOff(channel: Int) {
        setSelectedChannel(channel, false)
    }

    private fun onNoteOn(channel: Int, velocity: Int) {
        // A note-on with velocity 0 or below is handled as a note-off, following the MIDI
        // convention.
        if (velocity <= 0) {
            onNoteOff(channel)
        } else {
            setSelectedChannel(channel, true)
        }
    }

    private fun refreshChannelIcon(channel: Int) {
        val midiChannel = mActivity?.midiProject?.getChannel(channel)

        if (midiChannel != null) {
            val programNumber = if (midiChannel.program >= 0) midiChannel.program else 0

            var iconImageButton: ImageButton? = null
            val layout = requireView().findViewById<LinearLayout>(R.id.fadersLayout)
            // Child index is used as the channel number, which holds because createFaders adds
            // channels 0 to 9 in order.
            val fader = layout?.getChildAt(channel)

            if (fader != null) {
                iconImageButton = fader.findViewById(R.id.iconImageButton)
            }

            iconImageButton?.let {
                TooltipCompat.setTooltipText(it, getString(R.string.channel_with_number, channel + 1))
            }

            // If percussion channel, set bass drum icon
            if (channel == 9) {
                iconImageButton?.let { it.setImageResource(R.drawable.icon_drum_kit_ffffff) }
            }
        }
    }

    private fun refreshVolumeSeekbar(channel: Int, value: Float) {
        if (channel >= 0) {
            val layout = requireView().findViewById<LinearLayout>(R.id.fadersLayout)

            // Ignores channels outside the strips currently shown, such as 10 to 15.
            if (channel < (layout?.getChildCount() ?: 0)) {
                var seekBar: VerticalSeekBar? = null
                val fader = layout?.getChildAt(channel)

                if (fader != null) {
                    seekBar = fader.findViewById(R.id.faderSeekbar)
                }

                // Set from code, so the listener sees fromUser false and sends no CC.
                seekBar?.progress = value.toInt()
            }
        }
    }

    private fun setSelectedChannel(channel: Int, enable: Boolean) {
        if (channel >= 0) {
            val layout = requireView().findViewById<LinearLayout>(R.id.fadersLayout)

            if (channel < (layout?.getChildCount() ?: 0)) {
                if (layout != null) {
                    val fader = layout.getChildAt(channel)

                    if (fader != null) {
                        val channelNumberButtonLayout = fader.findViewById<View>(R.id.channelNumberButtonLayout)

                        // The selected state highlights the channel number while a note plays and
                        // is cleared on note-off.
                        channelNumberButtonLayout?.isSelected = enable
                    }
                }
            }
        }
    }

    fun createFaders() {
        // Returns early when the view does not exist yet, because the lookups below call
        // requireView.
        view ?: return
        if (mActivity?.midiProject == null) {
            Log.d("Volcano", "Volcano MixerFragment::createFaders() midiProject IS NULL")
        }

        // Rebuilt on each call so that the list matches the strips about to be created.
        channelsToDisplay = ArrayList<Int>()

        // Add default channels
        for (i in 0..9)
            channelsToDisplay.add(i)

        val layout = requireView().findViewById<LinearLayout>(R.id.fadersLayout)
        // Clears the old strips so that repeated onStart calls do not duplicate them.
        layout?.removeAllViews()

        for (i in channelsToDisplay) {
            if (channelsToDisplay.contains(i)) {
                initFader(i)
            }
        }
    }

    fun onChangeChannelCc(channel: Int, cc: Int, value: Int, inputId: Int) {
        view ?: return
        // Skips changes this fragment sent itself; the slider already shows them. Only volume is
        // reflected here, not pan.
        if (inputId != INPUT_ID) {
            if (cc == 7) {
                // For example, a value of 64 gives 50.39, shown as 50.
                refreshVolumeSeekbar(channel, value * 100.0f / 127)
            }
        }
    }

    fun onChangeChannelProgram(channel: Int) {
        view ?: return
        refreshChannelIcon(channel)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_mixer, menu)
        super.onCreateOptionsMenu(menu, inflater)

        mMenu = menu
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Enables the options menu, so onCreateOptionsMenu adds the percussion mixer entry.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_mixer, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId

        if (itemId == R.id.action_mixer_percussions) {
            FragmentsUtils.showMixerPercussionFragment(mActivity)
        }
        // The percussion mixer is opened, and the result of super is still returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, getString(R.string.mixer))
    }

    fun onSendMidiEvent(eventData: ByteArray?, offset: Int, count: Int, timestamp: Long) {
        view ?: return
        if (eventData != null) {
            // Parses the raw bytes into an event; only note-on and note-off affect the display,
            // and all other events are ignored.
            val midiEvent = LeffMidiTools.getMidiEvent(eventData, offset, count, timestamp)

            if (midiEvent is NoteOn) {
                onNoteOn(midiEvent.getChannel(), midiEvent.getVelocity())
            } else if (midiEvent is NoteOff) {
                onNoteOff(midiEvent.getChannel())
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Rebuilds every strip on each start, so the sliders pick up the project's current values.
        createFaders()
    }

    fun refreshChannelViewMute(channel: Int, mute: Boolean) {
        view ?: return
        // Uses the strip position in channelsToDisplay rather than the raw channel number;
        // channels not displayed give -1 and are ignored.
        val faderIndex = channelsToDisplay.indexOf(channel)

        if (faderIndex >= 0) {
            val layout = requireView().findViewById<LinearLayout>(R.id.fadersLayout)
            if (faderIndex < (layout?.getChildCount() ?: 0)) {
                if (layout != null) {
                    val fader = layout.getChildAt(faderIndex)

                    if (fader != null) {
                        fader.findViewById<View>(R.id.muteButton)?.isSelected = mute
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Tags CC writes from this fragment so that onChangeChannelCc can recognise its own
         * changes.
         */
        const val INPUT_ID = 5168715
        const val TAG = "mixer_fragment"

        fun newInstance(): MixerFragment {
            return MixerFragment()
        }
    }
}
