/*
 * Lists every sequence of the current project, one row per sequence with its number, label, time
 * signature and bar count. Row actions go to the grid, to the playback view model or to the
 * sequence settings screen. onStart puts playback into sequences mode and builds the list. Each
 * call to refreshItemList rebuilds both the row data and a new adapter from the project, and row
 * clicks read that data by position. A toolbar item opens the reorder screen, while the public
 * progress bar and current-sequence methods update the playback display.
 */
package net.raltenix.midi_looper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import net.raltenix.midi_looper.adapters.SequencesItemAdapter
import net.raltenix.midi_looper.model.MainActivityViewModel
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

class SequencesFragment : Fragment() {
    private var itemAdapter: SequencesItemAdapter? = null
    private var mActivity: MainActivity? = null
    private var mRootView: View? = null
    internal var menu: Menu? = null
    /**
     * Row data backing the current adapter. refreshItemList replaces it wholesale, and the click
     * handler reads it by adapter position.
     */
    private var adapterItems = ArrayList<SequencesItemAdapter.SequencesItemAdapterItem>()

    private fun initInputs() {
        val button : ImageButton  = requireView().findViewById(R.id.sequencerAddSequenceImageButton)
        // The tooltip reuses the button's content description, so both come from one string.
        TooltipCompat.setTooltipText(button, button?.contentDescription)

        // This runs on every onStart, so the listener is replaced each time rather than added
        // again.
        requireView().findViewById<ImageButton>(R.id.sequencerAddSequenceImageButton).setOnClickListener(object : View.OnClickListener {
            // Create mode with index -1, since a new sequence has no index yet.
            override fun onClick(view: View) {
                FragmentsUtils.showSequenceSettingsFragment(mActivity, SequenceSettingsFragment.ACTION_CREATE, -1)
            }
        })
    }

    private fun initItemList() {
        // The layout manager is installed before refreshItemList sets the adapter.
        val linearLayoutManager = LinearLayoutManager(mActivity)
        requireView().findViewById<RecyclerView>(R.id.itemsRecyclerView).layoutManager = linearLayoutManager

        refreshItemList()
    }

    /**
     * The loop counter is not used; the whole list is redrawn.
     */
    private fun refreshItemsAdapter(playingSequenceLoopCpt: Int) {
        itemAdapter?.notifyDataSetChanged()
    }

    private fun refreshMenu() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, the options menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true)
        mActivity = activity as MainActivity?
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_sequences, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu

        refreshMenu()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_sequences, container, false)
        return mRootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.action_reorder -> {
                // Returning true consumes the selection. Other ids return false, so the host
                // activity can still handle them.
                FragmentsUtils.showSequencesOrderFragment(mActivity)
                return true
            }

            else -> return false
        }
    }

    override fun onResume() {
        super.onResume()

        // The title is set in onResume so it is restored each time the fragment returns to the
        // foreground.
        MainActivityToolbarUtils.refreshTitle(mActivity, null, getString(R.string.sequences_mode))
    }

    override fun onStart() {
        super.onStart()

        if (mActivity != null && mActivity?.viewModel != null) {
            // Playback switches to sequences mode whenever this screen starts.
            mActivity?.viewModel?.setPlayingType(MainActivityViewModel.PLAYING_TYPE_SEQUENCES,-1)
        }

        // The view is kept across a stop, so its divider is added only once.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.itemsRecyclerView)
        if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(
            DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))

        // Both steps call requireView(), so they run here, after the view exists. They repeat on
        // every start, which also rebuilds the list from the project's current sequences.
        initItemList()
        initInputs()

    }

    fun refreshItemList() {
        val sequences = mActivity?.midiProject?.sequences
        // A fresh list is created here. The click handler reads the property rather than a
        // captured copy, so it always sees the rows of the latest refresh.
        adapterItems = ArrayList()

        // Example: the third sequence, labelled Verse, in 3/4 over 8 bars, gives a title built
        // from 3 and Verse, a signature built from 3 and 4, and a bar text built from 8. Only
        // index 0 sets the first-row flag. A null sequence gives id 0 and 0 bars.
        sequences?.forEachIndexed { index, sequence ->
            adapterItems.add(
                SequencesItemAdapter.SequencesItemAdapterItem(
                    sequence?.id ?: 0,
                    getString(R.string.separator_decimal_dot_space_string,
                        index + 1,
                        sequence?.label
                    ),
                    getString(R.string.separator_decimal_slash_decimal,
                        sequence?.numerator,
                        sequence?.denominator
                    ),
                    getString(R.string.bars_with_number_shortest, sequence?.numberOfBars ?: 0),
                    index == 0,
                    ""
                )
            )
        }

        // A new adapter replaces the old one on every refresh instead of notifying it of changes.
        itemAdapter = SequencesItemAdapter(
            mActivity,
            adapterItems,
            object : SequencesItemAdapter.MyOnItemClickListener {
                override fun onItemClick(item: SequencesItemAdapter.MyViewHolder, position: Int, action: Int) {
                    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
                    if (position >= 0) {
                        when (action) {
                            // Open the sequence in the grid
                            SequencesItemAdapter.ACTION_DEFAULT -> {
                                val sequenceId = adapterItems[position].sequenceId

                                // The row's stored id is turned back into an index. The fallback
                                // -1 applies only when the activity or project is null.
                                mActivity?.midiProject?.editSequenceIndex = mActivity?.midiProject?.getSequenceIndexById(sequenceId) ?: -1

                                FragmentsUtils.showGridFragment(mActivity)
                            }
                            // Play: the row's sequence becomes the playing one. Starting
                            // sequences mode restarts at sequence 0, so it is set after the start.
                            SequencesItemAdapter.ACTION_PLAY -> {
                                mActivity?.viewModel?.let {
                                    if (!it.clockIsRunning()) it.startPlaying(false, false)
                                    it.setPlayingSequenceIndex(mActivity?.midiProject?.getSequenceIndexById(adapterItems[position].sequenceId) ?: -1)
                                }
                            }
                            // Remove
                            SequencesItemAdapter.ACTION_DELETE -> {
                                // The list is rebuilt right away so row positions match the
                                // project again after the removal.
                                mActivity?.midiProject?.removeSequencerItem(position)
                                refreshItemList()
                            }
                            // Copy
                            SequencesItemAdapter.ACTION_DUPLICATE -> {
                                // Duplicate passes the row position itself as the index. This
                                // works because rows are built in the project's sequence order.
                                FragmentsUtils.showSequenceSettingsFragment(mActivity, SequenceSettingsFragment.ACTION_DUPLICATE, position)
                            }
                            // Edit settings
                            SequencesItemAdapter.ACTION_SETTINGS -> {
                                // Update mode needs the sequence index, resolved from the stored
                                // id. It is -1 when the activity or project is null.
                                FragmentsUtils.showSequenceSettingsFragment(mActivity, SequenceSettingsFragment.ACTION_UPDATE, mActivity?.midiProject?.getSequenceIndexById(
                                    adapterItems[position].sequenceId) ?: -1)
                            }
                        }
                    }
                }
            })
        // Attaching the new adapter makes the RecyclerView drop the old rows and show the rebuilt
        // list.
        requireView().findViewById<RecyclerView>(R.id.itemsRecyclerView)
            ?.setAdapter(itemAdapter)
    }

    fun refreshSequenceDivisionProgressBar(sequenceNumberOfDivisions: Int, sequenceDivisionIndex: Int) {
       // Progress is a percentage that counts the current division as done: with 16 divisions and
       // index 3, (3+1)*100/16 = 25, and the last index gives 100. Because this is integer
       // division, sequenceNumberOfDivisions must not be 0.
       requireView().findViewById<ProgressBar>(R.id.sequenceDivisionProgressBar)?.setProgress((sequenceDivisionIndex + 1) * 100 / sequenceNumberOfDivisions)
    }

    fun setCurrentSequence(playingSequenceLoopCpt: Int) {
        refreshItemsAdapter(playingSequenceLoopCpt)
    }

    companion object {
        var TAG = "sequences_fragment"

        fun newInstance(): SequencesFragment {
            val args = Bundle()
            val fragment = SequencesFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
