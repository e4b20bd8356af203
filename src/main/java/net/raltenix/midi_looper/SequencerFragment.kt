/*
 * Shows the project's sequencer items as a list, with row actions to play, edit, duplicate and
 * delete, and a toolbar menu that opens other screens. onStart sets the view model's playing type
 * to sequencer, adds a divider once, installs a layout manager and rebuilds one adapter row per
 * sequencer item. refreshItemsAdapter then fills each row's label, loop counts and playing flag
 * from the project and the view model. The other public refresh methods update the BPM button, the
 * playing row, the loop counters and a division progress bar, all by changing the same
 * adapterItems list that the adapter displays.
 */
package net.raltenix.midi_looper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import net.raltenix.midi_looper.adapters.SequencerItemAdapter
import net.raltenix.midi_looper.model.MainActivityViewModel
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midi_project.MidiProjectSequencerItem

/**
 * A simple [Fragment] subclass.
 */
class SequencerFragment : Fragment() {

    companion object {
        var TAG = "sequencer_fragment"

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment SequencerFragment.
         */
        fun newInstance(): SequencerFragment {
            val fragment = SequencerFragment()
            // An empty Bundle is attached so arguments is non-null, though no keys are written
            // into it.
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set in onCreate by casting the host activity; every use goes through safe calls, so a null
     * activity turns those steps into no-ops.
     */
    private var mActivity: MainActivity? = null
    private var mRootView: View? = null
    private var itemAdapter: SequencerItemAdapter? = null
    /**
     * Holds one row per sequencer item, and a row's index is its position in the sequencer.
     * refreshItemList replaces the list; the other refresh methods change its rows in place.
     */
    private var adapterItems: ArrayList<SequencerItemAdapter.SequencerItemAdapterItem> = ArrayList()
    /**
     * Kept so refreshMenu can update the BPM button after the menu is built; it is null until
     * onCreateOptionsMenu runs.
     */
    private var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true)
        mActivity = activity as MainActivity?
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu for this fragment
        inflater.inflate(R.menu.fragment_sequencer, menu)
        super.onCreateOptionsMenu(menu, inflater)

        this.menu = menu

        // The BPM entry is shown as an action view holding a button, and its clicks do not reach
        // onOptionsItemSelected, so the button gets its own listener.
        menu.findItem(R.id.fragmentSequencerActionBpm)?.actionView
            ?.findViewById<Button?>(R.id.action_item_button)?.setOnClickListener {
                FragmentsUtils.showProjectBpmFragment(mActivity)
            }

        val btn = menu.findItem(R.id.fragmentSequencerActionBpm)?.actionView
            ?.findViewById<Button?>(R.id.action_item_button)
        btn?.let {
            // The action-view button has no tooltip of its own, so it borrows the menu item's
            // title.
            TooltipCompat.setTooltipText(
                btn, menu.findItem(R.id.fragmentSequencerActionBpm)?.title
            )
        }

        // Sets the button text to the current BPM as soon as the menu exists.
        refreshMenu()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_sequencer, container, false)
        return mRootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each matched branch returns true to mark the click as consumed. Unknown ids return
        // false, so other handlers can still process them.
        return when (item.itemId) {
            R.id.fragmentSequencerActionDrumChannelProgram -> {
                FragmentsUtils.showChannelProgramFragment(
                    mActivity, 9
                )
                return true
            }
            R.id.fragmentSequencerActionOrder -> {
                FragmentsUtils.showSequencerItemsOrderFragment(mActivity)
                return true
            }
            R.id.fragmentSequencerActionMixer -> {
                FragmentsUtils.showMixerFragment(mActivity)
                return true
            }
            R.id.fragmentSequencerActionSequences -> {
                FragmentsUtils.showSequencesFragment(mActivity)
                return true
            }
            R.id.fragmentSequencerActionMidiConnections -> {
                FragmentsUtils.showMidiConnectionsFragment(mActivity)
                return true
            }

            R.id.fragmentSequencerActionExport -> {
                FragmentsUtils.showExportDialogFragment(mActivity)
                return true
            }
            else -> false
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so the title comes back after another fragment has changed it.
        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, getString(R.string.song_mode))
    }

    override fun onStart() {
        super.onStart()
        mActivity?.viewModel
            ?.setPlayingType(MainActivityViewModel.PLAYING_TYPE_SEQUENCER, -1)
        // The view is kept across a stop, so its divider is added only once.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.itemsRecyclerView)
        if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(
            DividerItemDecoration(
                recyclerView.context,
                DividerItemDecoration.VERTICAL
            )
        )
        // Rebuilding on each start rereads the project, so changes made on other screens while
        // this one was stopped are picked up.
        initItemList()
        initInputs()
    }


    private fun initInputs() {

        // The add button's tooltip reuses its content description.
        val imageButton: ImageButton? =
            requireView().findViewById(R.id.sequencerAddSequenceImageButton)
        imageButton?.let {
            TooltipCompat.setTooltipText(
                imageButton,
                requireView().findViewById<ImageButton?>(R.id.sequencerAddSequenceImageButton)?.contentDescription
            )
        }

        requireView().findViewById<ImageButton?>(R.id.sequencerAddSequenceImageButton)
            ?.setOnClickListener {
                // Opens sequence settings in create mode, passing -1 as the index.
                FragmentsUtils.showSequenceSettingsFragment(mActivity, SequenceSettingsFragment.ACTION_CREATE, -1)
        }
    }

   private fun initItemList() {


        // A new layout manager is installed on each start and replaces any earlier one on the
        // RecyclerView.
        val linearLayoutManager = LinearLayoutManager(mActivity)
        requireView().findViewById<RecyclerView?>(R.id.itemsRecyclerView)
            ?.layoutManager = linearLayoutManager

        refreshItemList()
    }

    fun refreshItemList() {
        // Returns early when there is no view, because the requireView call below would otherwise
        // throw.
        view ?: return
        val midiProjectSequencerItems: ArrayList<MidiProjectSequencerItem>? =
            mActivity?.midiProject?.getSequencer()?.getItems()
        // A fresh list is built instead of clearing the old one, and a new adapter is created for
        // it below.
        adapterItems = ArrayList()
        midiProjectSequencerItems?.let {
            for ((i, item) in midiProjectSequencerItems.withIndex()) {
                adapterItems.add(
                    SequencerItemAdapter.SequencerItemAdapterItem(
                        item.getSequenceId(), 0, null,
                        null, null, null, i == 0,
                        ""
                    )
                )
            }
        }
        itemAdapter = SequencerItemAdapter(mActivity, adapterItems,
            (object : SequencerItemAdapter.MyOnItemClickListener {
                override fun onItemClick(item: SequencerItemAdapter.MyViewHolder, position: Int, action: Int) {
                    // RecyclerView reports -1 (NO_POSITION) for a row that is no longer bound, so
                    // such clicks are ignored.
                    if (position >= 0) {
                        when (action) {
                            SequencerItemAdapter.ACTION_DEFAULT -> {
                                    FragmentsUtils.showSequencerItemSettingsDialogFragment(
                                        mActivity, SequencerItemSettingsDialogFragment.ACTION_UPDATE, position
                                    )
                            }
                            SequencerItemAdapter.ACTION_PLAY -> {
                                // Playing from a row sets both the playing index and the start
                                // index to that same position.
                                mActivity?.viewModel?.setPlayingSequencerItemIndex(position)
                                mActivity?.viewModel?.setStartSequencerItemIndex(position)
                            }
                            SequencerItemAdapter.ACTION_DUPLICATE -> {
                                    FragmentsUtils.showSequencerItemSettingsDialogFragment(
                                        mActivity, SequencerItemSettingsDialogFragment.ACTION_DUPLICATE, position
                                    )
                            }
                            SequencerItemAdapter.ACTION_DELETE -> {
                                    // Deleting shifts the positions of later items, so the whole
                                    // list and its adapter are rebuilt.
                                    mActivity?.midiProject?.removeSequencerItem(position)
                                    refreshItemList()
                            }
                            SequencerItemAdapter.ACTION_ITEM_SETTINGS -> {
                                    FragmentsUtils.showSequencerItemSettingsDialogFragment(
                                        mActivity, SequencerItemSettingsDialogFragment.ACTION_UPDATE, position
                                    )
                            }
                            // Sequencer items refer to sequences by id, so the id is mapped to the
                            // sequence's index before the settings screen opens. The index is -1
                            // when there is no project.
                            SequencerItemAdapter.ACTION_SEQUENCE_DUPLICATE ->{               val sequenceIndex: Int = mActivity?.midiProject?.getSequenceIndexById(adapterItems[position].sequenceId)?: -1
                                FragmentsUtils.showSequenceSettingsFragment(mActivity, SequenceSettingsFragment.ACTION_DUPLICATE,sequenceIndex)
                            }
                            SequencerItemAdapter.ACTION_SEQUENCE_SETTINGS ->{
                                val sequenceIndex: Int = mActivity?.midiProject?.getSequenceIndexById(adapterItems[position].sequenceId) ?: -1
                                FragmentsUtils.showSequenceSettingsFragment(mActivity, SequenceSettingsFragment.ACTION_UPDATE,sequenceIndex)
                            }
                        }
                    }
                }
            }))
        // Rows are filled before the adapter is attached, so the first layout already shows
        // labels.
        refreshItemsAdapter()

        requireView().findViewById<RecyclerView?>(R.id.itemsRecyclerView)
            ?.adapter = itemAdapter
    }

   fun refreshItemsAdapter() {
        val playingSequencerItemIndex: Int? =
            mActivity?.viewModel?.getPlayingSequencerItemIndex()
        var sequenceDisplayName = ""
        for (i in 0 until adapterItems.size) {
            // Reads the sequencer item at the same index as the row. A missing item falls back to
            // sequence id 0.
            val sequencerItem = mActivity?.midiProject?.getSequencer()?.getItem(i)
            val sequenceIndex: Int =
                mActivity?.midiProject?.getSequenceIndexById(sequencerItem?.getSequenceId() ?: 0) ?: -1
            val sequence = mActivity?.midiProject?.getSequence(sequenceIndex)
            sequenceDisplayName = sequence?.getLabel() ?: ""
            if (sequenceDisplayName.isEmpty()) {
                // The fallback name is numbered from 1: sequence index 2 gives number 3, and index
                // -1 gives 0.
                sequenceDisplayName = getString(R.string.sequence_with_number, sequenceIndex + 1)
            }
            adapterItems[i].sequenceId = sequencerItem?.getSequenceId() ?: 0
            // The label combines the row's 1-based position with the sequence name; row 0 showing
            // "Intro" is formatted with 1 and "Intro".
            adapterItems[i].label =
                getString(
                    R.string.separator_decimal_dot_space_string, i + 1, sequenceDisplayName
                )
            // The loop count defaults to 1 when the item cannot be read.
            adapterItems[i].numberOfLoop = sequencerItem?.getNumberOfLoop() ?: 1
            adapterItems[i].numberOfLoopText =
                "x" + sequencerItem?.getNumberOfLoop().toString()

            // A null playing index matches no row, so every row is marked as not playing.
            adapterItems[i].playing = i == playingSequencerItemIndex
            // Every row shows the same current loop, numbered from 1, over its own loop count. For
            // example, a counter of 0 and 4 loops formats as 1 and 4.
            adapterItems[i].playingSequenceLoopText =
                getString(
                    R.string.separator_decimal_slash_decimal,
                    (mActivity?.viewModel?.getPlayingSequenceLoopCpt()
                        ?: 0) + 1, adapterItems[i].numberOfLoop
                )
        }
        // Redraws all rows, since any field of any row may have changed.
        itemAdapter?.notifyDataSetChanged()
    }


    fun refreshMenu() {
        menu?.findItem(R.id.fragmentSequencerActionBpm)?.actionView
            ?.findViewById<Button?>(R.id.action_item_button)?.text =
            getString(R.string.bpm_with_value_cr, mActivity?.midiProject?.getBpm()?.toInt())
    }

   fun refreshPlayingLoopInfo(playingSequencerItemIndex: Int) {
        // Only the loop texts are refreshed here; the playing flags keep their current values.
        for (i in 0 until adapterItems.size) {
            adapterItems[i].playingSequenceLoopText =
                getString(
                    R.string.separator_decimal_slash_decimal,
                    (mActivity?.viewModel?.getPlayingSequenceLoopCpt() ?: 0) + 1,
                    adapterItems[i].numberOfLoop
                )
        }
        itemAdapter?.notifyDataSetChanged()
    }

    fun refreshSequenceDivisionProgressBar(
        sequenceNumberOfDivisions: Int, sequenceDivisionIndex: Int,
    ) {
        // Returns early while there is no view, because requireView would otherwise throw.
        view ?: return
        val progressBar: ProgressBar? =
            requireView().findViewById(R.id.sequenceDivisionProgressBar)
        // Progress in percent of the divisions already played
        progressBar?.progress = (sequenceDivisionIndex + 1) * 100 / sequenceNumberOfDivisions

    }

    fun setPlayingSequencerItemIndex(playingSequencerItemIndex: Int) {
        // Marks only the row at the given index as playing, or no row when the index is out of
        // range, and recomputes every row's loop text.
        for (i in 0 until adapterItems.size) {
            adapterItems[i].playing =
                i == playingSequencerItemIndex
            adapterItems[i].playingSequenceLoopText =
                getString(
                    R.string.separator_decimal_slash_decimal,
                    (mActivity?.viewModel?.getPlayingSequenceLoopCpt() ?: 0) + 1,
                    adapterItems[i].numberOfLoop
                )
        }
        itemAdapter?.notifyDataSetChanged()
    }


}
