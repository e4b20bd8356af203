/*
 * Lists the tracks of the host activity's MidiProject in a RecyclerView and opens the track
 * settings screen from it. Each onResume sets the title, wires the add button to open settings in
 * create mode, and rebuilds the list from the project. Every row carries its track's list index
 * and a label built from the track id and name, falling back to a numbered name when the name is
 * empty. Row taps and the settings action open settings in update mode for that index, while the
 * delete action removes the track and rebuilds the whole list.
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
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.raltenix.midi_looper.adapters.TracksAdapter
import net.raltenix.midi_looper.adapters.TracksAdapter.Item
import net.raltenix.midi_looper.adapters.TracksAdapter.MyOnItemClickListener
import net.raltenix.midi_looper.adapters.TracksAdapter.MyViewHolder
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

class TracksFragment : Fragment() {
    private var mActivity: MainActivity? = null
    private var rootView: View? = null
    private var itemAdapter: TracksAdapter? = null
    /**
     * Replaced with a new list on each refresh and handed to a new adapter.
     */
    private var adapterItems: ArrayList<Item> = ArrayList<Item>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        this.mActivity = activity as MainActivity?
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this.rootView = inflater.inflate(R.layout.fragment_tracks, container, false)

        return this.rootView
    }

    override fun onResume() {
        super.onResume()

        MainActivityToolbarUtils.setTitleWithProjectName(
            this.mActivity, this.getString(R.string.tracks)
        )

        // configure main content; the view is kept while paused, so its divider is added once
        val recyclerView = this.requireView().findViewById<RecyclerView>(R.id.fragmentTracksRecyclerView)
        // Each addItemDecoration call adds another divider, so without this check every resume
        // would stack one more line between rows.
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(
                DividerItemDecoration(recyclerView.context,
                    DividerItemDecoration.VERTICAL)
            )
        }

        this.initInputViews()

        // Rebuilding on every resume makes changes from the settings screen appear on return.
        this.initItemList()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            else -> {
                // No menu items are handled here, so every selection is passed on.
                return false
            }
        }
    }

    private fun initInputViews() {
        val addTrackImageButton = requireView().findViewById<ImageButton>(R.id.tracksAddTrackImageButton)

        addTrackImageButton.setOnClickListener {
            // Index -1 because no track exists yet in create mode.
            FragmentsUtils.showTrackSettingsFragment(this.mActivity, TrackSettingsFragment.ACTION_CREATE, -1)
        }

    }

    private fun initItemList() {
        // use a linear layout manager
        val layoutManager = LinearLayoutManager(this.mActivity)
        this.requireView().findViewById<RecyclerView>(R.id.fragmentTracksRecyclerView)
            .layoutManager = layoutManager

        this.refreshItemList()
    }

    private fun refreshItemList() {
        // A fresh list is made rather than cleared, because the new adapter below takes this list
        // object.
        this.adapterItems = ArrayList()

        this.mActivity?.midiProject?.tracks?.forEachIndexed { index, midiProjectTrack ->
            var label: String? = midiProjectTrack.label

            // Empty or missing names fall back to a position counted from 1, so the track at index
            // 0 reads as track 1.
            if (label == null || label.isEmpty()) {
                label = this.getString(R.string.track_with_value, index + 1)
            }

            // The item keeps the list index, which the click handler receives as pos and passes on
            // as the track index.
            this.adapterItems.add(
                Item(
                    index,
                    this.getString(
                        R.string.separator_decimal_dot_space_string,
                        midiProjectTrack.id,
                        label
                    )
                )
            )
        }

        // A new adapter is built on each refresh and replaces the old one on the RecyclerView.
        this.itemAdapter = TracksAdapter(
            this.mActivity, this.adapterItems,
            object : MyOnItemClickListener {
                override fun onItemClick(item: MyViewHolder, pos: Int, action: Int) {
                    // Negative positions are skipped, so a click that resolves to no row does
                    // nothing.
                    if (pos >= 0) {
                        when (action) {
                            // ACTION_DEFAULT and ACTION_SETTINGS both open the settings in update
                            // mode; ACTION_DELETE deletes the track.
                            TracksAdapter.ACTION_DEFAULT -> {
                                FragmentsUtils.showTrackSettingsFragment(
                                    this@TracksFragment.mActivity, TrackSettingsFragment.ACTION_UPDATE,
                                    pos
                                )
                            }
                            TracksAdapter.ACTION_DELETE -> {
                                // Later tracks shift down after a delete, so the list is rebuilt
                                // to keep each row's index in step; deleting index 1 of 3 makes
                                // the old index 2 become 1.
                                this@TracksFragment.mActivity?.midiProject?.deleteTrack(pos)
                                this@TracksFragment.refreshItemList()
                            }
                            TracksAdapter.ACTION_SETTINGS -> {
                                FragmentsUtils.showTrackSettingsFragment(
                                    this@TracksFragment.mActivity, TrackSettingsFragment.ACTION_UPDATE,
                                    pos
                                )
                            }
                        }
                    }
                }
            }
        )

        this.requireView().findViewById<RecyclerView?>(R.id.fragmentTracksRecyclerView)
            ?.let { recycleView ->
                recycleView.adapter = this.itemAdapter
            }

        // Notifies the newly attached adapter so the RecyclerView redraws all rows.
        this.refreshItemsAdapter()
    }

    private fun refreshItemsAdapter() {
        this.itemAdapter?.notifyDataSetChanged()
    }


    companion object {
        /**
         * Name used to identify this fragment; it is a var, so other code can reassign it.
         */
        var TAG = "tracks_fragment"

        fun newInstance(): TracksFragment {
            return TracksFragment()
        }
    }
}
