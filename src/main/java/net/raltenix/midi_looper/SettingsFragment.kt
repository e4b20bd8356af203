/*
 * Builds the settings screen: each boolean option is a layout row that wraps a checkbox, and a
 * seek bar sets the synth gain, all stored in the default shared preferences. onStart wires each
 * control through an init method that first attaches listeners and then calls the matching refresh
 * method, which loads the stored value into the control. Because the listeners are already
 * attached when refresh runs, a loaded value that differs from the control's state goes back
 * through its listener. That listener rewrites the value and, for multi-track, solo and gain, also
 * pushes it to the view model or synth service.
 */
package net.raltenix.midi_looper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

class SettingsFragment : Fragment() {
    /**
     * Host activity cast in onCreate; when it is null, onStart skips all wiring. Listeners use it
     * to reach preferences, the view model and the synth service.
     */
    private var mActivity:MainActivity? = null
    /**
     * Root view inflated in onCreateView. The rest of the class looks views up through view, which
     * returns this same view once onCreateView has returned.
     */
    private var mRootView:View? = null

    /**
     * Sets the version label once. It has no listener, so it only delegates to the refresh step.
     */
    private fun initAppVersion() {
        refreshAppVersion()
    }

    private fun initIntroScreen() {
        // Tapping anywhere on the row flips the checkbox: an unchecked box makes isChecked ==
        // false true and becomes checked, and a checked one becomes unchecked. setChecked then
        // fires the checkbox listener below, so the row and the box share one persistence path.
        view!!.findViewById<RelativeLayout>(R.id.introScreenLayout)!!
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    view!!.findViewById<AppCompatCheckBox>(R.id.introScreenCheckBox)
                            ?.setChecked(view!!.findViewById<AppCompatCheckBox>(R.id.introScreenCheckBox)?.isChecked == false)
                }
            })
        view!!.findViewById<AppCompatCheckBox>(R.id.introScreenCheckBox)
            ?.setOnCheckedChangeListener(
                object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        val sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(activity)

                        val sharedPrefsEditor = sharedPreferences.edit()
                        // apply updates the in-memory preferences at once and writes to disk
                        // asynchronously, so a later refresh in the same session already reads the
                        // new value.
                        sharedPrefsEditor.putBoolean(getActivity()?.getString(R.string.prefs_show_intro_screen),
                            isChecked)
                        sharedPrefsEditor.apply()
                    }
                }
            )

        // Refresh runs after the listener is attached. If the stored value differs from the box's
        // current state, loading it fires the listener, which writes the value back.
        refreshIntroScreen()
    }

    private fun initQuitConfirm() {
        // Same row-toggles-checkbox pattern as the intro screen option. Only the preference key
        // differs, and nothing else is notified.
        view!!.findViewById<RelativeLayout>(R.id.quitConfirmLayout)!!
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    view!!.findViewById<AppCompatCheckBox>(R.id.quitConfirmCheckBox)
                        ?.setChecked(view!!.findViewById<AppCompatCheckBox>(R.id.quitConfirmCheckBox)?.isChecked == false)
                }
            })
        view!!.findViewById<AppCompatCheckBox>(R.id.quitConfirmCheckBox)
            ?.setOnCheckedChangeListener(
                object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        val sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(activity)

                        val sharedPrefsEditor = sharedPreferences.edit()
                        sharedPrefsEditor.putBoolean(getActivity()?.getString(R.string.prefs_quit_confirm_enable),
                            isChecked)
                        sharedPrefsEditor.apply()
                    }
                }
            )

        refreshQuitConfirm()
    }


    private fun initRecordMultiTrack() {
        // Unlike the plain toggles, this option also updates the view model, so its listener does
        // more than write preferences.
        view!!.findViewById<RelativeLayout>(R.id.recordMultiTrackLayout)!!
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    view!!.findViewById<AppCompatCheckBox>(R.id.recordMultiTrackCheckBox)
                        ?.setChecked(view!!.findViewById<AppCompatCheckBox>(R.id.recordMultiTrackCheckBox)?.isChecked == false)
                }
            })
        view!!.findViewById<AppCompatCheckBox>(R.id.recordMultiTrackCheckBox)
            ?.setOnCheckedChangeListener(
                object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        val sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(mActivity)

                        val sharedPrefsEditor = sharedPreferences.edit()
                        sharedPrefsEditor.putBoolean(mActivity?.getString(R.string.prefs_record_multi_track),
                            isChecked)
                        sharedPrefsEditor.apply()

                        // With ?., the view model update is skipped when the activity or its view
                        // model is null, and only the stored preference changes.
                        mActivity?.viewModel?.setRecordMultiTrack(isChecked)
                    }
                }
            )

        refreshRecordMultiTrack()
    }

    private fun initShowMidiInputsChannelMappingButton() {
        // Preference-only toggle: its listener writes the stored flag and notifies no other
        // component.
        view!!.findViewById<RelativeLayout>(R.id.showMidiInputsChannelMappingButtonLayout)!!
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    view!!.findViewById<AppCompatCheckBox>(R.id.showMidiInputsChannelMappingButtonCheckBox)
                        ?.setChecked(view!!.findViewById<AppCompatCheckBox>(R.id.showMidiInputsChannelMappingButtonCheckBox)?.isChecked == false)
                }
            })
        view!!.findViewById<AppCompatCheckBox>(R.id.showMidiInputsChannelMappingButtonCheckBox)
            ?.setOnCheckedChangeListener(
                object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        val sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(mActivity)

                        val sharedPrefsEditor = sharedPreferences.edit()
                        sharedPrefsEditor.putBoolean(mActivity?.getString(R.string.prefs_show_midi_inputs_channel_mapping_button),
                            isChecked)
                        sharedPrefsEditor.apply()
                    }
                }
            )

        refreshShowMidiInputsChannelMappingButton()
    }

    private fun initShowSoloButtons() {
        view!!.findViewById<RelativeLayout>(R.id.showSoloButtonLayout)!!
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    view!!.findViewById<AppCompatCheckBox>(R.id.showSoloButtonCheckBox)
                        ?.setChecked(view!!.findViewById<AppCompatCheckBox>(R.id.showSoloButtonCheckBox)?.isChecked == false)
                }
            })
        view!!.findViewById<AppCompatCheckBox>(R.id.showSoloButtonCheckBox)
            ?.setOnCheckedChangeListener(
                object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        val sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(mActivity)

                        val sharedPrefsEditor = sharedPreferences.edit()
                        sharedPrefsEditor.putBoolean(mActivity?.getString(R.string.prefs_show_solo_buttons),
                            isChecked)
                        sharedPrefsEditor.apply()

                        // The solo-button flag is also set as the view model's solo-mode flag, so
                        // the change reaches the view model at once and not only through the
                        // stored preference.
                        mActivity?.viewModel?.setSoloModeEnable(isChecked)
                    }
                }
            )

        refreshShowSoloButtons()
    }

    private fun initStartTempo() {
        // Preference-only toggle with the same row and checkbox wiring as the quit confirmation
        // option.
        view!!.findViewById<RelativeLayout>(R.id.startTempoLayout)!!
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    view!!.findViewById<AppCompatCheckBox>(R.id.startTempoCheckBox)
                        ?.setChecked(view!!.findViewById<AppCompatCheckBox>(R.id.startTempoCheckBox)?.isChecked == false)
                }
            })
        view!!.findViewById<AppCompatCheckBox>(R.id.startTempoCheckBox)
            ?.setOnCheckedChangeListener(
                object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        val sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(activity)

                        val sharedPrefsEditor = sharedPreferences.edit()
                        sharedPrefsEditor.putBoolean(getActivity()?.getString(R.string.prefs_start_tempo),
                            isChecked)
                        sharedPrefsEditor.apply()
                    }
                }
            )

        refreshStartTempo()
    }

    private fun initSynthGain() {
        // Progress maps to gain by dividing by 50: progress 50 gives gain 1.0, 75 gives 1.5 and 0
        // gives 0.0.
        view!!.findViewById<AppCompatSeekBar>(R.id.synthGainSeekBar)!!
            .setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                    // Every progress change is handled, including the ones refreshSynthGain
                    // causes, because fromUser is never checked. Each step stores the gain and
                    // applies it to the running synth.
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        val gain = progress.toFloat() / 50F
                        val sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(activity)

                        val sharedPrefsEditor = sharedPreferences.edit()
                        sharedPrefsEditor.putFloat(getActivity()?.getString(R.string.prefs_synth_gain),
                            gain)
                        sharedPrefsEditor.apply()

                        // The gain reaches the synth twice, through the service's gain setter and
                        // as the numeric synth.gain setting. Both get the same value, widened to
                        // Double for the setting.
                        mActivity?.fluidSynthService?.setGain(gain)
                        mActivity?.fluidSynthService?.settingsSetNum("synth.gain", gain.toDouble())
                    }
                }
            )

        // Called after the listener is attached, so restoring the saved gain also applies it to
        // the synth service whenever the bar's progress actually changes.
        refreshSynthGain()
    }



    private fun refreshAppVersion() {
        view!!.findViewById<TextView>(R.id.appVersionTextView)
            ?.run {
                // Formats fixed name and code literals into the resource string. Nothing here
                // reads them from the package.
                setText(getString(R.string.app_version_with_name_and_code, "1.0.12", 12))
            }
    }

    private fun refreshIntroScreen() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

        // A flag that has never been stored reads as true, the default the start screen uses.
        view!!.findViewById<AppCompatCheckBox>(R.id.introScreenCheckBox)
            ?.setChecked(sharedPreferences.getBoolean(getActivity()?.getString(R.string.prefs_show_intro_screen),
                true))
    }

    private fun refreshQuitConfirm() {
        // Quit confirmation reads as off when it has never been stored. The later toggles use the
        // same default.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

        view!!.findViewById<AppCompatCheckBox>(R.id.quitConfirmCheckBox)
            ?.setChecked(sharedPreferences.getBoolean(getActivity()?.getString(R.string.prefs_quit_confirm_enable),
                false))
    }

    private fun refreshRecordMultiTrack() {
        // mActivity holds the activity captured in onCreate, so this reads the same default
        // preferences that the listener writes.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity)
        view!!.findViewById<AppCompatCheckBox>(R.id.recordMultiTrackCheckBox)?.setChecked(
            sharedPreferences.getBoolean(getActivity()?.getString(R.string.prefs_record_multi_track),
                false))
    }

    private fun refreshShowMidiInputsChannelMappingButton() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity)
        view!!.findViewById<AppCompatCheckBox>(R.id.showMidiInputsChannelMappingButtonCheckBox)?.setChecked(
            sharedPreferences.getBoolean(getActivity()?.getString(R.string.prefs_show_midi_inputs_channel_mapping_button),
                false))
    }

    private fun refreshShowSoloButtons() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity)
        view!!.findViewById<AppCompatCheckBox>(R.id.showSoloButtonCheckBox)?.setChecked(
            sharedPreferences.getBoolean(getActivity()?.getString(R.string.prefs_show_solo_buttons),
                false))
    }

    private fun refreshStartTempo() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

        view!!.findViewById<AppCompatCheckBox>(R.id.startTempoCheckBox)
            ?.setChecked(sharedPreferences.getBoolean(getActivity()?.getString(R.string.prefs_start_tempo),
                false))
    }



    private fun refreshSynthGain() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

        // Reads as gain 1.0 when nothing is stored, which shows as progress 50.
        val gain = sharedPreferences.getFloat(getActivity()?.getString(R.string.prefs_synth_gain),
            1.0f)

        view!!.findViewById<AppCompatSeekBar>(R.id.synthGainSeekBar)
            ?.setProgress((gain*100 / 2).toInt())
    }



    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        // Opts this fragment into the options menu so that onCreateOptionsMenu is called.
        setHasOptionsMenu(true)
        // as MainActivity? accepts a null activity but throws ClassCastException when the host is
        // any other activity type.
        mActivity = activity as MainActivity?
    }

    override fun onCreateOptionsMenu(menu:Menu, inflater:MenuInflater) {
        // Adds the R.menu.empty items to the toolbar menu while this screen is shown.
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):View? {
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false)
        return mRootView
    }

    override fun onOptionsItemSelected(item:MenuItem):Boolean {
        // Returning false consumes no item, so menu selections go on to the activity or other
        // handlers.
        return false
    }

    override fun onResume() {
        super.onResume()
        // The title is reset on every resume, so it is correct again after returning from another
        // screen.
        MainActivityToolbarUtils.refreshTitle(mActivity, getString(R.string.settings), null)
    }

    override fun onStart() {
        super.onStart()

        // Without a host activity, none of the handlers could reach preferences or services, so
        // nothing is wired.
        if (mActivity == null) return

        // Runs on every start: each init replaces the earlier listeners and reloads stored values,
        // so the controls match the preferences again. The view exists by this point because
        // onCreateView runs before onStart.
        initShowSoloButtons()
        initShowMidiInputsChannelMappingButton()
        initRecordMultiTrack()
        initSynthGain()
        initStartTempo()
        initQuitConfirm()
        initIntroScreen()
        initAppVersion()
    }

    companion object {
        /**
         * Mutable companion string. Nothing in this class reads it.
         */
        var TAG = "settings_fragment"

        /**
         * Factory with no arguments. The fragment takes no constructor state, so this matches
         * calling the constructor directly.
         */
        fun newInstance():SettingsFragment = SettingsFragment()
    }

}
