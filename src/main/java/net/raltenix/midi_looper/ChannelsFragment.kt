/*
 * Lists every channel of the activity's project in a RecyclerView and opens the program or
 * settings screen for the tapped channel. onStart sets the subtitle, adds a divider, and then
 * rebuilds the list and its adapter from the project's channels. The list position passed to the
 * click listener is used directly as the channel index, so the item order must match the project's
 * channel order.
 */
package net.raltenix.midi_looper

import android.os.Bundle
import android.util.Log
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
import net.raltenix.midi_looper.adapters.ChannelsAdapter
import net.raltenix.midi_looper.utils.FragmentsUtils

class ChannelsFragment : Fragment() {

    private var mActivity: MainActivity? = null
    private var rootView: View? = null
    /**
     * Replaced with a new list on each refresh, never changed in place.
     */
    private var adapterItems = ArrayList<ChannelsAdapter.Item>()
    private var itemAdapter: ChannelsAdapter? = null

    companion object {
        var TAG = "channels_fragment"

        fun newInstance(): ChannelsFragment {
            return ChannelsFragment()
        }
    }

    /**
     * The not-null assertion throws if the layout lacks the RecyclerView.
     */
    private fun initItemList() {
        val layoutManager = LinearLayoutManager(mActivity)
        val recyclerView =
            requireView().findViewById<View>(R.id.fragmentChannelsRecyclerView) as RecyclerView?
        recyclerView!!.layoutManager = layoutManager
        refreshItemList()
    }

    /**
     * Builds a fresh item list and a fresh adapter on each call, so channels added or removed
     * since the last start are picked up.
     */
    private fun refreshItemList() {
        adapterItems = ArrayList<ChannelsAdapter.Item>()
        val channels = mActivity?.midiProject?.channels
        if (channels != null) {
            for (channel in channels) {
                adapterItems.add(
                    ChannelsAdapter.Item(
                        channel.id,
                        getString(
                            R.string.separator_decimal_dot_space_string,
                            channel.number + 1,
                            channel.label
                        ),
                        channel.type
                    )
                )
            }
        }
        itemAdapter = ChannelsAdapter(
            mActivity,
            adapterItems,
            object : ChannelsAdapter.MyOnItemClickListener {
                override fun onItemClick(holder: ChannelsAdapter.MyViewHolder, position: Int, action: Int) {
                    // Negative positions are ignored, so only clicks on real items navigate.
                    if (position >= 0) {
                        when (action) {
                            // A plain tap and the settings action both open the same settings
                            // screen.
                            ChannelsAdapter.ACTION_DEFAULT -> {
                                Log.d(
                                    "Volcano",
                                    "Volcano ChannelsFragment::refreshItemList() onItemClick ACTION_DEFAULT position: $position"
                                )
                                FragmentsUtils.showChannelSettingsFragment(
                                    mActivity,
                                    position
                                )
                            }

                            ChannelsAdapter.ACTION_PROGRAM -> {
                                FragmentsUtils.showChannelProgramFragment(
                                    mActivity,
                                    position
                                )
                            }

                            ChannelsAdapter.ACTION_SETTINGS -> {
                                FragmentsUtils.showChannelSettingsFragment(
                                    mActivity,
                                    position
                                )
                            }
                        }
                    }
                }
            })
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.fragmentChannelsRecyclerView)
        recyclerView?.adapter = itemAdapter
        // Notifies the adapter after it is attached, to redraw with the new items.
        refreshItemsAdapter()
    }

    private fun refreshItemsAdapter() {
        itemAdapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mActivity = activity as MainActivity?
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
        rootView = inflater.inflate(R.layout.fragment_channels, container, false)
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
        }
        // Returns false for every item, so the selection falls through to other handlers.
        return false
    }

    override fun onStart() {
        super.onStart()
        val actionBar = mActivity?.supportActionBar
        actionBar?.subtitle = getString(R.string.channels)
        var recyclerView = requireView().findViewById<RecyclerView>(R.id.fragmentChannelsRecyclerView)
        // The view can outlive a stop, so the divider is added only once.
        if (recyclerView?.itemDecorationCount == 0) recyclerView.addItemDecoration(
            DividerItemDecoration(
                requireView().findViewById<RecyclerView>(R.id.fragmentChannelsRecyclerView).context,
                DividerItemDecoration.VERTICAL
            )
        )
        // Runs on every start, rebuilding the list after the divider check.
        initItemList()
    }
}
