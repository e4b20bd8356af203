/*
 * Lists the project's soundfonts and pairs each project entry with a soundfont loaded in the
 * FluidSynth service, matching by file path, to show its numeric id. createSoundFontsViews
 * rebuilds the whole list from MainActivity's midiProject on every resume and after "unload all",
 * and installs a new SoundFontAdapter each time. The options menu can add an entry with a null
 * path, which the list resolves to the app's default soundfont; it can also open the soundfont
 * picker or unload every soundfont. Each row's popup menu removes that project entry by its
 * position. Every action goes through the host activity, which onCreate stores as a MainActivity.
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
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import java.io.File
import net.raltenix.fluidsynth.SoundFont
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityInitUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midi_project.MidiProjectSoundFont

class SoundFontsFragment : Fragment() {
    private var mainActivity: MainActivity? = null
    private var soundFontsListItems = ArrayList<SoundFontData>()
    private var soundFontAdapter: SoundFontAdapter? = null

    /**
     * Row model holding the FluidSynth id (-1 when nothing loaded matches), the entry's position
     * in the project, and its stored path. The shown name is derived only from that path.
     */
    class SoundFontData(fluidId: Int, private val fluidPath: String, soundFontIndex: Int, soundfontPath: String?) {
        val fluidId: Int
        var name: String? = null
        var path: String? = null
        var index = 0

        init {
            this.fluidId = fluidId
            index = soundFontIndex
            path = soundfontPath
            name = path
            // A local copy of the var property lets the compiler smart-cast it to non-null below.
            val path = path
            if (path == null) {
                // A null path marks the project's default-soundfont entry.
                name = "Default"
            } else if (path.length > (4)) {
                // Display only the file name part of the path
                val lastSlashIndex: Int = path.lastIndexOf("/")
                // For example, "/sdcard/sf/piano.sf2" becomes "piano.sf2". Paths of four
                // characters or fewer, or paths with no slash, keep the whole path as the name.
                if (lastSlashIndex >= 0) {
                    name = path.substring(lastSlashIndex + 1)
                }
            }
        }
    }

    /**
     * Returns early when there is no activity or service, leaving the current list on screen.
     */
    fun createSoundFontsViews() {
        if (mainActivity == null)
            return
        if (mainActivity?.fluidSynthService == null)
            return
        // Builds a new list rather than clearing the old one, because the previous adapter still
        // wraps the old list.
        soundFontsListItems = ArrayList()
        val soundFontsCount: Int = mainActivity?.midiProject?.soundFontsCount ?: 0
        for (i in 0 until soundFontsCount) {
            // Stays -1 when the entry is null, the file does not exist, or no loaded soundfont
            // matches.
            var fluidSoundFontId = -1
            var name = ""
            var soundfontPath: String? = null
            val soundFontAtIndex: MidiProjectSoundFont? = mainActivity?.midiProject?.getSoundfont(i)
            if (soundFontAtIndex != null) {
                // soundfontPath keeps the raw project value (null for the default entry), so the
                // row still reads "Default". The path variable is resolved to a real file only for
                // the lookup.
                soundfontPath = soundFontAtIndex.path
                var path: String? = soundFontAtIndex.path
                if (path == null) {
                    path = MainActivityInitUtils.getDefaultSoundFontPath(mainActivity!!)
                }
                if (path != null) {
                    if (File(path).exists()) {
                        val soundFontByPath: SoundFont? = getSoundFontByPath(path)
                        if (soundFontByPath != null) {
                            fluidSoundFontId = soundFontByPath.id
                            name = soundFontByPath.name
                        }
                    }
                }
            }
            // The loaded soundfont's name goes into the fluidPath parameter; the row's displayed
            // name comes from soundfontPath.
            val soundFontData =
                SoundFontData(fluidSoundFontId, name, i, soundfontPath)
            soundFontsListItems.add(soundFontData)
        }
        if (mainActivity != null) {
            // A fresh adapter is bound to the freshly built list on each rebuild.
            soundFontAdapter = SoundFontAdapter(mainActivity!!, soundFontsListItems)
        }
        // Without a view (the screen sits on the back stack) the list is left to onResume.
        val soundFontsList: ListView? = (view ?: return).findViewById(R.id.soundFontsList)
        if (soundFontsList != null) {
            soundFontsList.setAdapter(soundFontAdapter)
        }
    }

    /**
     * Scans the service's loaded soundfonts in order and returns the first one whose name equals
     * the given path. It returns null when none match or when no service or activity is available.
     */
    private fun getSoundFontByPath(soundFontPath: String?): SoundFont? {
        val soundFontCount: Int =
            mainActivity?.fluidSynthService?.getSoundFontCount() ?: 0
        for (i in 0 until soundFontCount) {
            val soundFont: SoundFont? = mainActivity?.fluidSynthService?.getSoundFont(i)
            if (soundFont != null && soundFont.name == soundFontPath) {
                return soundFont
            }
        }
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the fragment has no host. A host that is not a MainActivity makes this cast
        // throw.
        mainActivity = getActivity() as MainActivity?
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_soundfonts, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_soundfonts, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The two add actions do not rebuild the list here; changes show up when onResume runs
            // again.
            R.id.action_add_app_soundfont -> mainActivity?.midiProject?.addSoundfontPath(null)
            R.id.action_add_soundfonts -> FragmentsUtils.showSelectSoundfontFragment(mainActivity)
            R.id.action_unload_all_soundfonts -> {
                mainActivity?.let {
                    // Unloading is attempted only while the service is bound. The list is rebuilt
                    // either way.
                    if (it.fluidSynthServiceBound) {
                        it.fluidSynthService?.unloadAllSoundFonts()
                    }
                }
                createSoundFontsViews()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectName(mainActivity, getString(R.string.soundfonts))
        // Rebuilding on every resume also picks up entries added while another screen was shown.
        createSoundFontsViews()
    }

    /**
     * An inner class, so it can reach the fragment's mainActivity. It also serves as the click
     * listener for every row.
     */
    inner class SoundFontAdapter(
        mContext: Context,
        data: ArrayList<SoundFontData>
    ) : ArrayAdapter<SoundFontData>(
        mContext, R.layout.fragment_soundfonts_soundfont, data
    ),
        View.OnClickListener {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item: SoundFontData? = getItem(position)
            val viewHolder: ViewHolder?
            val view: View
            // A new row is inflated only when there is no recycled view; otherwise the ViewHolder
            // stored in the view's tag is reused.
            if (convertView == null) {
                viewHolder = ViewHolder()
                val rowView: View = LayoutInflater.from(getContext())
                    .inflate(R.layout.fragment_soundfonts_soundfont, parent, false)
                viewHolder.mainLayout = rowView.findViewById(R.id.soundFontLayout)
                viewHolder.popupButton = rowView.findViewById(R.id.popupButton)
                viewHolder.txtId = rowView.findViewById(R.id.soundFontIdTextView)
                viewHolder.txtName = rowView.findViewById(R.id.nameTextView)
                rowView.tag = viewHolder
                view = rowView
            } else {
                viewHolder = convertView.getTag() as ViewHolder?
                view = convertView
            }
            if (item != null) {
                viewHolder?.txtId?.text = item.fluidId.toString()
                viewHolder?.txtName?.text = item.name
                viewHolder?.mainLayout?.setOnClickListener(this)
                viewHolder?.popupButton?.setOnClickListener(this)
                // Positions are rewritten on every bind because a recycled view may now show a
                // different row, and onClick reads the position back from the tag.
                viewHolder?.mainLayout?.tag = position
                viewHolder?.popupButton?.tag = position
                viewHolder?.txtId?.tag = position
                viewHolder?.txtName?.tag = position
            }
            return view
        }

        override fun onClick(v: View) {
            // Ignores clicks that arrive after the fragment has been detached from its activity.
            if (activity == null) {
                return
            }
            val position: Int = v.tag as Int
            val item: SoundFontData? = getItem(position)
            if (item != null) {
                // Only the popup button opens the menu; a click on the row layout does nothing
                // further.
                if (v.id == R.id.popupButton) {
                    val popupMenu = PopupMenu(this@SoundFontsFragment.mainActivity!!, v)
                    popupMenu.getMenuInflater().inflate(
                        R.menu.fragment_soundfonts_soundfont,
                        popupMenu.menu
                    )
                    popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            popupMenu.dismiss()
                            if (item.itemId == R.id.delete) {
                                val count: Int = this@SoundFontsFragment.mainActivity?.midiProject?.soundFontsCount ?: 0
                                // The position is captured when the menu is opened. The count
                                // check skips removal when the project has no soundfonts.
                                if (count > 0) {
                                    this@SoundFontsFragment.mainActivity?.midiProject?.removeSoundfont(
                                        position
                                    )
                                }
                            }
                            return true
                        }
                    })
                    popupMenu.show()
                }
            }
        }

        /**
         * Caches a row's child views so that findViewById runs only when the row is first
         * inflated.
         */
        private inner class ViewHolder {
            internal var mainLayout: View? = null
            internal var popupButton: AppCompatImageButton? = null
            internal var txtId: TextView? = null
            internal var txtName: TextView? = null
        }
    }

    companion object {
        const val TAG: String = "soundfonts_fragment"
        /**
         * Attaches an empty arguments Bundle; the fragment reads nothing from it.
         */
        fun newInstance(): SoundFontsFragment {
            val fragment = SoundFontsFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
