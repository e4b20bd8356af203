/*
 * Shows a debug screen whose controls read and write flags in the default shared preferences and
 * apply some of them to the running activity. onCreate stores the host MainActivity and asks for
 * an options menu, and onCreateView inflates the layout into mRootView. Each onStart, if the
 * activity was stored, runs the init methods in a fixed order. Each init method first attaches
 * listeners that write a preference, then calls its refresh method to load the stored value into
 * the view. initAllPreferencesViews also builds a text dump of both preference stores and of the
 * internal and external files directories.
 */
package net.raltenix.metronome.fragments.debug

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import net.raltenix.midi_looper.MainActivity
import net.raltenix.midi_looper.MyApplication
import net.raltenix.midi_looper.R
import net.raltenix.midi_looper.utils.FilesUtils

class DebugFragment : Fragment() {

    /**
     * Set in onCreate and never cleared; when it is null, onStart returns before any listener is
     * attached.
     */
    private var mActivity: MainActivity? = null

    /**
     * Holds the view returned by onCreateView; initAllPreferencesViews looks up views through it,
     * while the other methods use requireView().
     */
    private var mRootView: View? = null

    companion object {

        var TAG: String = "debug_fragment"

        fun newInstance(): DebugFragment {
            return DebugFragment()
        }
    }

    /**
     * Builds four sections in order: the activity's private preferences, the default shared
     * preferences, the files directory and the external files directory. A null store or directory
     * leaves only its header. Private entries are written as "key: value"; default entries and
     * files are written with a " - " prefix. The view is then hidden with GONE, so the text is
     * built but not shown.
     */
    private fun initAllPreferencesViews() {
        val allPrefsTextView = mRootView?.findViewById<View>(R.id.allPrefsTextView) as TextView?
        var allPrefsText = ""

        val preferences = mActivity?.getPreferences(Context.MODE_PRIVATE)
        allPrefsText += "PREFERENCES MODE_PRIVATE\n"
        for ((key, value) in preferences?.all ?: mapOf()) {
            allPrefsText += "$key: $value\n"
        }

        allPrefsText += "\nPREFERENCES DEFAULT SHARED:\n"
        val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        for ((key, value) in defaultPreferences?.all ?: mapOf()) {
            allPrefsText += " - $key: $value\n"
        }

        allPrefsText += "\nFILES:\n"
        val filesDir = activity?.filesDir
        allPrefsText += "${filesDir?.path}:\n"
        // listFiles() can return null, for example when the directory is missing; orEmpty() turns
        // that into no entries.
        for (file in filesDir?.listFiles().orEmpty()) {
            val size = FilesUtils.getSize(file.path)
            // The directory prefix is cut from each path: with directory "/d" and file "/d/a.mid",
            // the line shows "/a.mid" and its size followed by "o". The !! holds because the loop
            // only runs when filesDir is non-null.
            allPrefsText += " - ${file.path.substring(filesDir!!.path.length)} (${size}o)\n"
        }

        allPrefsText += "\nEXTERNAL FILES:\n"
        val externalFilesDir = activity?.getExternalFilesDir(null)
        allPrefsText += "${externalFilesDir?.path}:\n"
        for (file in externalFilesDir?.listFiles().orEmpty()) {
            val size = FilesUtils.getSize(file.path)
            allPrefsText += " - ${file.path.substring(externalFilesDir!!.path.length)} (${size}o)\n"
        }

        allPrefsTextView?.text = allPrefsText
        allPrefsTextView?.visibility = View.GONE
    }

    private fun initAppSettings() {
        requireView().findViewById<RelativeLayout>(R.id.appSettingsLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens the system app-details settings page, targeting this package through a
                // "package:" URI.
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                val uri = Uri.parse("package:" + mActivity?.packageName)
                intent.setData(uri)
                startActivity(intent)
            }
        })
    }

    private fun initAppVersion() {
        refreshAppVersion()
    }

    private fun initDayNightLayout() {
        val dayNightSpinner = requireView().findViewById<AppCompatSpinner>(R.id.dayNightSpinner)
        dayNightSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
                val editor = preferences.edit()

                // Spinner positions 0 to 2 map to explicit modes. Any other position becomes -1,
                // the value of MODE_NIGHT_FOLLOW_SYSTEM, which refreshDayNightLayout shows at
                // position 3.
                val modeNight = when(position) {
                    0 -> AppCompatDelegate.MODE_NIGHT_NO
                    1 -> AppCompatDelegate.MODE_NIGHT_YES
                    2 -> AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
                    else -> -1
                }
                // The stored value is read with a default of -1. The mode is only written and
                // applied when it differs, so a selection that repeats the stored mode does
                // nothing.
                if (modeNight != preferences.getInt(activity?.getString(R.string.prefs_mode_night), -1)) {
                    Log.d("Volcano", "Volcano SettingsFragment.initDayNightLayout() modeNight: $modeNight")
                    editor.putInt(activity?.getString(R.string.prefs_mode_night), modeNight)
                    editor.apply()

                    // Changes the process-wide night mode after the new value has been saved.
                    AppCompatDelegate.setDefaultNightMode(modeNight)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        // Runs after the listener is attached, so the selection set here can reach onItemSelected.
        // The comparison above then skips the write when the value already matches.
        refreshDayNightLayout()
    }

    private fun initPremium() {
        requireView().findViewById<RelativeLayout>(R.id.premiumLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Flips the checkbox so that its checked-change listener below does the saving;
                // the row and the box share one code path.
                requireView().findViewById<AppCompatCheckBox>(R.id.premiumCheckBox).isChecked = !requireView().findViewById<AppCompatCheckBox>(R.id.premiumCheckBox).isChecked
            }
        })
        requireView().findViewById<AppCompatCheckBox>(R.id.premiumCheckBox).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(checkBox: CompoundButton, checked: Boolean) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
                val editor = preferences.edit()
                // The dump is rebuilt right after the write so it lists the new flag value.
                editor.putBoolean(activity?.getString(R.string.prefs_iab_premium_enable), checked).apply()
                initAllPreferencesViews()
            }
        })
        // If the stored flag differs from the box's current state, setting it fires the listener
        // and writes the same value back.
        refreshPremium()
    }

    private fun initScreenOrientation() {
        refreshScreenOrientation()
    }

    private fun initShowNotificationBar() {
        requireView().findViewById<RelativeLayout>(R.id.showNotificationBarLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Like the premium row, a click on the row toggles the checkbox so its listener
                // handles the change.
                requireView().findViewById<AppCompatCheckBox>(R.id.showNotificationBarCheckBox).isChecked = !requireView().findViewById<AppCompatCheckBox>(R.id.showNotificationBarCheckBox).isChecked
            }
        })
        requireView().findViewById<AppCompatCheckBox>(R.id.showNotificationBarCheckBox).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(checkBox: CompoundButton, checked: Boolean) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
                val editor = preferences.edit()
                editor.putBoolean(activity?.getString(R.string.prefs_show_notification_bar), checked)
                editor.apply()

                // Fullscreen / Not Fullscreen
                if (checked) {
                    mActivity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                } else {
                    mActivity?.window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            }
        })
        refreshShowNotificationBar()
    }

    private fun refreshAppVersion() {
        // The version name and code come from literals here, formatted by the string resource.
        requireView().findViewById<TextView>(R.id.appVersionTextView)?.text = getString(R.string.app_version_with_name_and_code, "1.0.12", 12)
    }

    private fun refreshDayNightLayout() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // Maps the stored mode back to a spinner position. If the key is missing,
        // MyApplication.DEFAULT_NIGHT_MODE is used, and unknown values fall to position 0.
        val position = when(preferences.getInt(activity?.getString(R.string.prefs_mode_night), MyApplication.DEFAULT_NIGHT_MODE)) {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> 3
            AppCompatDelegate.MODE_NIGHT_NO -> 0
            AppCompatDelegate.MODE_NIGHT_YES -> 1
            AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY -> 2
            else -> 0
        }
        val dayNightSpinner = requireView().findViewById<AppCompatSpinner>(R.id.dayNightSpinner)
        dayNightSpinner?.setSelection(position)
    }

    private fun refreshPremium() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // Missing key reads as false, so the box starts unchecked.
        requireView().findViewById<AppCompatCheckBox>(R.id.premiumCheckBox)?.isChecked = preferences.getBoolean(activity?.getString(R.string.prefs_iab_premium_enable), false)
    }

    /**
     * Has no body, so initScreenOrientation has no effect.
     */
    private fun refreshScreenOrientation() {
    }

    private fun refreshShowNotificationBar() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        requireView().findViewById<AppCompatCheckBox>(R.id.showNotificationBarCheckBox)?.isChecked = preferences.getBoolean(activity?.getString(R.string.prefs_show_notification_bar), false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Menu
        setHasOptionsMenu(true)

        // A safe cast to a nullable type: null when no activity is attached, but an activity of
        // another type throws ClassCastException.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_debug, container, false)
        return mRootView
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflates R.menu.empty, so the fragment contributes no items of its own.
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning false leaves item handling to the activity or other fragments.
        return false
    }

    override fun onStart() {
        super.onStart()

        // onStart runs after onCreateView, so the requireView() calls in the init methods have a
        // view. Listeners are attached again on every start, replacing the earlier ones.
        if (mActivity == null) {
            return
        }
        initPremium()
        initDayNightLayout()
        initShowNotificationBar()
        initScreenOrientation()
        initAppVersion()
        initAppSettings()
        initAllPreferencesViews()
    }
}
