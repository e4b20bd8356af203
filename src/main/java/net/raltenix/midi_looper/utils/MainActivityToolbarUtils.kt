/*
 * Wires the main activity's toolbar: the start and stop buttons call into the activity's view
 * model, and helper calls toggle those buttons and set the title and subtitle.
 */
package net.raltenix.midi_looper.utils

import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.TooltipCompat
import androidx.preference.PreferenceManager
import net.raltenix.midi_looper.MainActivity
import net.raltenix.midi_looper.R

object MainActivityToolbarUtils {
    fun initToolbar(mainActivity: MainActivity?, toolbar: Toolbar?) {

        val toolbarStartImageButton = toolbar?.findViewById<ImageButton>(R.id.toolbarStartImageButton)
        toolbarStartImageButton?.setOnClickListener {
            // The start-tempo preference is read at click time, so a change takes effect on the
            // next press without rebuilding the toolbar; it defaults to false.
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity)
            val tempo = sharedPreferences.getBoolean(mainActivity?.getString(R.string.prefs_start_tempo), false)
            mainActivity?.viewModel?.startPlaying(tempo, false)
        }
        // Tooltips reuse each button's content description.
        toolbarStartImageButton?.let { TooltipCompat.setTooltipText(it, it.contentDescription) }

        val toolbarStopImageButton = toolbar?.findViewById<ImageButton>(R.id.toolbarStopImageButton)
        toolbarStopImageButton?.setOnClickListener {
            mainActivity?.viewModel?.stopPlaying()
        }
        toolbarStopImageButton?.let { TooltipCompat.setTooltipText(it, it.contentDescription) }
    }

    fun refreshControls(toolbar: Toolbar?, showStartButton: Boolean, showStopButton: Boolean)
    {
        // GONE, rather than INVISIBLE, also frees the button's space in the toolbar.
        toolbar?.findViewById<ImageButton>(R.id.toolbarStartImageButton)?.visibility = if (showStartButton) View.VISIBLE else View.GONE
        toolbar?.findViewById<ImageButton>(R.id.toolbarStopImageButton)?.visibility = if (showStopButton) View.VISIBLE else View.GONE
    }

    fun refreshTitle(mainActivity: MainActivity?, title: String?, subtitle: String?)
    {
        mainActivity?.toolbar?.title = title
        mainActivity?.toolbar?.subtitle = subtitle
    }

    fun setTitleWithProjectName(mainActivity: MainActivity?, title: String?)
    {
        val projectFileName = mainActivity?.viewModel?.getProjectUserFileName()

        // The subtitle is the project's file name with its extension removed by FilesUtils.
        refreshTitle(mainActivity, title, FilesUtils.removeExtension(projectFileName))
    }
}
