/*
 * Sets up the main activity's navigation drawer. It builds an ActionBarDrawerToggle and stores it
 * on the activity, sends drawer menu selections to FragmentsUtils calls, and adds tooltips and
 * click handlers to the project buttons in the drawer header. All the work is in setupDrawer,
 * which does nothing when the activity is null. The drawer, navigation view and header buttons may
 * each be null, and any step that needs a missing one is skipped. The listeners capture the
 * activity and drawer layout, so they act on those objects when a click happens.
 */
package net.raltenix.midi_looper.utils

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import net.raltenix.midi_looper.MainActivity
import net.raltenix.midi_looper.R

object MainActivityDrawerHelper {
    /**
     * The two resource ids go to the toggle as the accessibility descriptions it uses for the open
     * and close actions.
     */
    fun setupDrawer(activity: MainActivity?, drawerLayout: DrawerLayout?,
                    navigationView: NavigationView?, openDrawerContentDescRes: Int,
                    closeDrawerContentDescRes: Int) {

        if (activity != null) {
            // While the drawer is locked closed, swipe gestures cannot open it.
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

            // The anonymous subclass adds no overrides, so it behaves like a plain
            // ActionBarDrawerToggle.
            val toggle =
                object : ActionBarDrawerToggle(activity, drawerLayout,
                    openDrawerContentDescRes, closeDrawerContentDescRes) {
                }

            // Stored on the activity so code there can reach this same toggle instance.
            activity.actionBarDrawerToggle = toggle

            // As a drawer listener, the toggle's indicator follows the drawer as it slides, opens
            // and closes.
            drawerLayout?.addDrawerListener(toggle)

            // Both action bar calls are needed for the home area to show and react as the drawer
            // indicator.
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar()?.setHomeButtonEnabled(true)
            }

            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
            }

            toggle.isDrawerIndicatorEnabled = true
            // syncState sets the indicator to match the drawer's current state, so it runs after
            // the listener is added and the indicator is enabled.
            toggle.syncState()

            navigationView?.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
                override fun onNavigationItemSelected(item: MenuItem): Boolean {
                    // Each menu id opens one destination. An unmatched id runs no branch, but the
                    // drawer still closes below.
                    when (item.itemId) {
                        R.id.nav_looper -> FragmentsUtils.showLooperFragment(activity)
                        R.id.nav_midi -> FragmentsUtils.showMidiConnectionsFragment(activity)
                        R.id.nav_mixer -> FragmentsUtils.showMixerFragment(activity)
                        R.id.nav_perform -> FragmentsUtils.showPerformFragment(activity)
                        R.id.nav_sequencer -> FragmentsUtils.showSequencerFragment(activity)
                        R.id.nav_sequences -> FragmentsUtils.showSequencesFragment(activity)
                        R.id.nav_tracks -> FragmentsUtils.showTracksFragment(activity)
                        R.id.nav_channels -> FragmentsUtils.showChannelsFragment(activity)
                        R.id.nav_reverb -> FragmentsUtils.showReverbFragment(activity)
                        R.id.nav_soundfonts -> FragmentsUtils.showSoundFontsFragment(activity)
                        R.id.nav_settings -> FragmentsUtils.showSettingsFragment(activity)
                        R.id.nav_help_about -> FragmentsUtils.showHelpAboutFragment(activity)
                        R.id.nav_privacy_project_report -> FragmentsUtils.showProjectReportFragment(activity)
                        R.id.nav_privacy_policy -> FragmentsUtils.showPrivacyPolicyFragment(activity)
                        R.id.nav_debugUiElements -> FragmentsUtils.showDebugUiElementsFragment(activity)
                        R.id.nav_debug -> FragmentsUtils.showDebugFragment(activity)
                        R.id.nav_app_settings ->
                        {
                            // Opens the system details screen for this app, built from a
                            // "package:" URI plus the app's package name.
                            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            val uri = Uri.parse("package:${activity.getPackageName()}")
                            intent.data = uri
                            activity.startActivity(intent)
                        }
                    }

                    drawerLayout?.closeDrawers()
                    // Returning false tells NavigationView not to show the tapped item as
                    // selected.
                    return false
                }
            })

            // The header buttons are looked up inside the first header view. If it is absent,
            // every handler setup below is skipped.
            val view = navigationView?.getHeaderView(0)

            val newProject = view?.findViewById<View>(R.id.projectNewImageButton)
            if(newProject != null) {
                // The tooltip reuses the content description, so a long press shows the same text
                // that accessibility reads.
                TooltipCompat.setTooltipText(newProject, newProject.contentDescription)
            }
            newProject?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Creating a new project first asks for confirmation. Only the positive button
                    // reaches the view model.
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(R.string.new_project)
                    builder.setMessage(R.string.new_project_confirm_message)

                    // Create the buttons
                    builder.setPositiveButton(R.string.create_new_project, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, id: Int) {
                            // Proceed with creating new project.
                            dialog.dismiss()
                            val viewModel = activity.viewModel
                            // The drawer closes only when createProject returns true. A false
                            // result or a null view model leaves it open.
                            if (viewModel?.createProject() == true) {
                                drawerLayout?.closeDrawer(GravityCompat.START)
                            }
                        }
                    })

                    builder.setNegativeButton(android.R.string.cancel, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, id: Int) {
                            // User cancelled the dialog
                            dialog.dismiss()
                        }
                    })

                    // Create the dialog
                    val dialog = builder.create()

                    // Show the dialog
                    dialog.show()
                }
            })

            val openProject = view?.findViewById<View>(R.id.projectOpenImageButton)
            if(openProject != null) {
                TooltipCompat.setTooltipText(openProject, openProject.contentDescription)
            }
            // The open, save and settings buttons follow one pattern: show a fragment, then close
            // the start drawer.
            openProject?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    FragmentsUtils.showProjectsFragment(activity)
                    drawerLayout?.closeDrawer(GravityCompat.START)
                }
            })

            val saveProject = view?.findViewById<View>(R.id.projectSaveImageButton)
            if(saveProject != null) {
                TooltipCompat.setTooltipText(saveProject, saveProject.contentDescription)
            }
            saveProject?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    FragmentsUtils.showSaveProjectFragment(activity)
                    drawerLayout?.closeDrawer(GravityCompat.START)
                }
            })

            val projectSettings = view?.findViewById<View>(R.id.projectSettingsImageButton)
            if(projectSettings != null) {
                TooltipCompat.setTooltipText(projectSettings, projectSettings.contentDescription)
            }
            projectSettings?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    FragmentsUtils.showProjectSettingsFragment(activity)
                    drawerLayout?.closeDrawer(GravityCompat.START)
                }
            })

            val panic = view?.findViewById<View>(R.id.panicImageButton)
            if(panic != null) {
                TooltipCompat.setTooltipText(panic, panic.contentDescription)
            }
            panic?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val viewModel = activity.viewModel
                    // The toast is shown even when the view model is null and no all-notes-off
                    // call is made. This handler leaves the drawer open.
                    viewModel?.allNotesOff()
                    android.widget.Toast.makeText(activity, R.string.all_notes_off_sent, android.widget.Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    fun showHidePurchaseButton(activity: MainActivity?) {
    }
}
