/*
 * Shows the synthesizer presets suited to one MIDI channel and lets the user pick one as that
 * channel's program. The channel number comes in through the arguments bundle that newInstance
 * builds, and onCreate reads it. Each onResume resets the toolbar title and rebuilds the list:
 * presets from the activity's synth service are filtered by channel type, wrapped as adapter
 * items, and bound to the RecyclerView with a click listener that writes the chosen preset into
 * the project. Both the highlighted row and the scroll target come from the same three-tier match
 * against the channel's stored program.
 */
package net.raltenix.midi_looper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.raltenix.fluidsynth.Preset
import net.raltenix.midi_looper.adapters.ChannelProgramAdapter
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midi_project.MidiProject
import net.raltenix.midi_project.MidiProjectChannel

/**
 * A simple [Fragment] subclass.
 */
class ChannelProgramFragment : Fragment() {
    private var mActivity: MainActivity? = null
    private var mRootView: View? = null
    /**
     * Holds -1 only when the fragment has no arguments bundle at all; it is replaced in onCreate
     * before any list is built.
     */
    private var channelNumber = -1
    /**
     * Replaced by a fresh list on every refresh. The click listener reads this field when a row is
     * clicked, so it indexes the same list that was handed to the newest adapter.
     */
    private var adapterItems: ArrayList<ChannelProgramAdapter.Item> =
        ArrayList()
    private var itemAdapter: ChannelProgramAdapter? = null

    /*
     * Fragment lifecycle starts here
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The host must be a MainActivity, or this cast throws. The value is null only when the
        // fragment is not attached.
        mActivity = activity as MainActivity?
        val arguments = arguments
        // If a bundle exists but lacks the key, getInt returns 0, not -1.
        channelNumber = arguments?.getInt(ARG_CHANNEL_NUMBER) ?: -1
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_channel_program, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_channel_program, container, false)
        return mRootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.channelProgramFragmentActionSoundfonts -> {
                FragmentsUtils.showSoundFontsFragment(mActivity)
                true
            }
            else -> false
        }
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, getString(R.string.program))
        // Runs on every resume, so presets and the channel's current program are read again each
        // time the fragment returns to the front, for example after the soundfonts screen opened
        // from the menu.
        initItemList()
    }

    override fun onStart() {
        super.onStart()

        // Divider line, added once: the view can outlive a stop
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.fragmentChannelProgramsRecyclerView)
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView
                .addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        }
    }

    /*
     * Custom methods start here
     */
    private fun initItemList() {
        val layoutManager: RecyclerView.LayoutManager =
            LinearLayoutManager(mActivity)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.fragmentChannelProgramsRecyclerView)
        // A new LinearLayoutManager is attached on each resume and replaces the previous one.
        recyclerView.layoutManager = layoutManager
        refreshItemList()
    }

    fun refreshItemList() {
        val mp: MidiProject? = mActivity?.midiProject
        val channel: MidiProjectChannel? = mp?.getChannel(channelNumber)
        // With no service, or no presets from it, the list ends up empty.
        val presets: Array<Preset> = mActivity?.fluidSynthService?.getPresets() ?: emptyArray()
        adapterItems = ArrayList()
        for (preset in presets) {
            // Type 0 lists melodic presets, type 1 lists the drum bank (128)
            if (channel != null && channel.getType() == MidiProjectChannel.TYPE_NOTES && preset.banknum != 128 || channel != null && channel.getType() == MidiProjectChannel.TYPE_DRUMS && preset.banknum == 128) {
                // The first argument is the soundfont's name at build time, or null if the id is
                // not found. The listener later reads it back as soundfontPath.
                adapterItems.add(
                    ChannelProgramAdapter.Item(
                        mActivity?.fluidSynthService?.getSoundFontById(preset.soundfontId)?.name,
                        preset.soundfontId,
                        preset.banknum,
                        preset.num,
                        getString(R.string.separator_decimal_dot_space_string, preset.num, preset.name),
                        "SF:" + preset.soundfontId,
                        "BANK:" + preset.banknum,
                        false
                    )
                )
            }
        }
        itemAdapter = ChannelProgramAdapter(mActivity, adapterItems, object : ChannelProgramAdapter.MyOnItemClickListener {
            override fun onItemClick(holder: ChannelProgramAdapter.MyViewHolder, position: Int, action: Int) {
                // A negative position is ignored, so no project change is made for it.
                if (position < 0) return
                when (action) {
                    ChannelProgramAdapter.ACTION_DEFAULT -> {
                        val selectedSoundFontPath = adapterItems[position].soundfontPath
                        val selectedSoundFontId = adapterItems[position].soundfontId
                        val selectedBanknum = adapterItems[position].banknum
                        val selectedProgramNum = adapterItems[position].num
                        // Uses the project captured when this refresh ran, and passes the
                        // soundfont name stored in the item as the path argument.
                        mp?.setChannelProgram(channelNumber, selectedSoundFontPath, selectedSoundFontId, selectedBanknum, selectedProgramNum)
                    }
                }
            }
        })
        val rv = requireView().findViewById<RecyclerView?>(R.id.fragmentChannelProgramsRecyclerView)
        if (rv != null) {
            rv.adapter = itemAdapter
        }
        refreshItemsAdapter()

        // Scroll to selected item
        var selectedPosition = -1
        // Three passes, each looser than the last: name + bank + program, then bank + program,
        // then program alone. Within a pass the last matching index wins. selectedPosition stays
        // -1 when no pass matches.
        for ((i, item) in adapterItems.withIndex()) {
            val name: String? = mActivity?.fluidSynthService?.getSoundFontById(item.soundfontId)?.name
            // The channel != null check comes after the name comparison. With a null channel, a
            // null name equals the null right-hand side, so this check is what rejects the row.
            if (name == channel?.getProgramSoundFontPath()
                && channel != null
                && item.banknum == channel.getProgramBanknum()
                && item.num == channel.getProgram()) {
                selectedPosition = i
            }
        }
        if (selectedPosition < 0) {
            for ((i, item) in adapterItems.withIndex()) {
                if (channel != null
                    && item.banknum == channel.getProgramBanknum()
                    && item.num == channel.getProgram()) {
                    selectedPosition = i
                }
            }
        }
        if (selectedPosition < 0) {
            for ((i, item) in adapterItems.withIndex()) {
                if (channel != null && item.num == channel.getProgram()) {
                    selectedPosition = i
                }
            }
        }
        requireView().findViewById<RecyclerView?>(R.id.fragmentChannelProgramsRecyclerView)?.scrollToPosition(selectedPosition)
    }

    /**
     * Clears every flag, then marks all items of the first tier that matches anything. Unlike the
     * scroll search, this can mark several rows. Example: the channel has bank 0, program 0, and
     * two soundfonts each have bank 0, program 0, but neither name matches. Tier one marks
     * nothing, and tier two marks both rows.
     */
    fun refreshItemsAdapter() {
        val mp: MidiProject? = mActivity?.midiProject
        val channel: MidiProjectChannel? = mp?.getChannel(channelNumber)
        for (item in adapterItems) {
            item.selected = false
        }
        var itemSelected = false
        for (item in adapterItems) {
            val name: String? = mActivity?.fluidSynthService?.getSoundFontById(item.soundfontId)?.name
            if (name == channel?.getProgramSoundFontPath()
                && channel != null
                && item.banknum == channel.getProgramBanknum()
                && item.num == channel.getProgram()) {
                item.selected = item.num == channel.getProgram()
                itemSelected = true
            }
        }
        // Tier two runs only when tier one marked nothing, so looser matches never add to exact
        // ones.
        if (!itemSelected) {
            for (item in adapterItems) {
                if (channel != null
                    && item.banknum == channel.getProgramBanknum()
                    && item.num == channel.getProgram()) {
                    item.selected = item.num == channel.getProgram()
                    itemSelected = true
                }
            }
        }
        if (!itemSelected) {
            for (item in adapterItems) {
                if (channel != null && item.num == channel.getProgram()) {
                    item.selected = item.num == channel.getProgram()
                }
            }
        }
        // The whole list is refreshed, because any item's flag may have changed.
        if (itemAdapter != null) {
            itemAdapter!!.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Declared var, so other code can reassign it.
         */
        var TAG = "channel_program_fragment"
        private const val ARG_CHANNEL_NUMBER = "channelNumber"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment ChannelProgramFragment.
         */
        fun newInstance(channelNumber: Int): ChannelProgramFragment {
            val channelProgramFragment = ChannelProgramFragment()
            val args = Bundle()
            // The same key is read back in onCreate.
            args.putInt(ARG_CHANNEL_NUMBER, channelNumber)
            channelProgramFragment.arguments = args
            return channelProgramFragment
        }
    }
}
