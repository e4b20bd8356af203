/*
 * Runs the app's main screen: it gets a shared view model, registers listener forwards and
 * LiveData observers on it, and sends project, clock and service changes to whichever fragments
 * are attached, each found by its tag. A storage permission grant is stored in a field by
 * onRequestPermissionsResult and acted on at the next onResume, which opens the matching fragment
 * and then resets the field to -1. Back and Up first close the drawer or pop the fragment back
 * stack. Back asks to quit only when neither applies. onStop asks the view model to auto-save the
 * active project before the activity stops.
 */
package net.raltenix.midi_looper

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.android.billingclient.api.BillingClient
import com.google.android.material.navigation.NavigationView
import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.midi_clock_service.MidiClockService
import net.raltenix.midi_looper.model.MainActivityViewModel
import net.raltenix.midi_looper.synth.MidiVirtualDeviceService
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityBackStackUtils
import net.raltenix.midi_looper.utils.MainActivityDrawerHelper
import net.raltenix.midi_looper.utils.MainActivityInAppUtils
import net.raltenix.midi_looper.utils.MainActivityInitUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midi_project.MidiProject
import net.raltenix.midiconnector.MidiConnectorService
import net.raltenix.quit_confirm.QuitConfirmHelper

class MainActivity : AppCompatActivity()
{
    /**
     * Request codes compared in onResume to choose a fragment to open. OPEN_NONE (6) matches no
     * branch there and is the value passed to the export fragments.
     */
    companion object {
        var REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_SAVE_PROJECT : Int =  0
        var REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_NONE         : Int =  6
        var REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_PROJECTS     : Int =  1
        var REQUEST_STORAGE_PERMISSIONS_CODE_SELECT_SOUNDFONT  : Int =  2
        var REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_MIDI       : Int =  3
        var REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_WAV        : Int =  4
        var REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_OGG        : Int =  5
    }

    /**
     * This class never assigns this field. It is read in onStart straight after setupDrawer runs
     * and is handed to setupBackStack.
     */
    var actionBarDrawerToggle : ActionBarDrawerToggle ? = null
    /**
     * Assigned once, from setupInApp at the end of onCreate. The private setter keeps other
     * classes from replacing it.
     */
    var billingClient         : BillingClient         ? = null
        private set
    private var drawerLayout  : DrawerLayout          ? = null

    var fluidSynthService         : FluidSynthService         ? = null
    var fluidSynthServiceBound    : Boolean = false
    var midiConnectorService      : MidiConnectorService      ? = null
    var midiVirtualDeviceService  : MidiVirtualDeviceService  ? = null
    /**
     * Holds the latest value delivered by the midiProjectLiveData observer, so it is null until a
     * project arrives and whenever the view model publishes null.
     */
    var midiProject               : MidiProject               ? = null

    private var navigationView      : NavigationView            ? = null
    var toolbar              : Toolbar?                  = null

    var viewModel                    : MainActivityViewModel?      = null

    /**
     * -1 means nothing is pending. Any other value is the request code of a WRITE_EXTERNAL_STORAGE
     * grant that onResume has not yet acted on.
     */
    private var permissionRequestOnResumeAction : Int = -1

    /**
     * Starts as an empty list, so readers see no products until something replaces it.
     */
    var inAppBillingProducts: List<MainActivityInAppUtils.InAppBillingProduct> = ArrayList()

    /**
     * An open drawer is closed first. With an empty fragment back stack the quit confirmation is
     * shown instead of calling super, so Back never finishes the activity directly. Otherwise
     * super pops the top fragment.
     */
    override fun onBackPressed() {
        val drawer = drawerLayout
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            val backStackEntryCount = supportFragmentManager.backStackEntryCount
            if (backStackEntryCount == 0) {
                QuitConfirmHelper.quitConfirm(this)
            } else {
                super.onBackPressed()
            }
        }

    }

    //     Called when the activity is first created.
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("Volcano", "Volcano MainActivity::onCreate()")

        super.onCreate(savedInstanceState)

        //  Full screen
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        //  volume keys control the music stream
        volumeControlStream = AudioManager.STREAM_MUSIC

        // A failed init is only logged, and onCreate goes on to build the UI anyway.
        if (!MainActivityInitUtils.init(this))
        {
            Log.e("Volcano", "Volcano MainActivity::onCreate activity NOT WELL INITIATED")
        }

        // Runs before the toolbar is looked up. This works because LiveData observers receive
        // values only once the activity is started, and by then toolbar is set.
        initViewModel()

        setContentView(R.layout.activity_main)

        toolbar        = findViewById(R.id.toolbar)
        drawerLayout   = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.navigationView)

        setSupportActionBar(toolbar)
        MainActivityToolbarUtils.initToolbar(this, toolbar)

        // Only on a fresh start. After recreation the fragment manager restores the earlier
        // fragments itself, and adding the start fragment again would stack a duplicate.
        if (savedInstanceState == null)
        {
            FragmentsUtils.showActivityStartFragment(this)
        }
        billingClient = MainActivityInAppUtils.setupInApp(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.activity_main, menu)
        return true
    }

    override fun onDestroy() {
        Log.d("Volcano", "Volcano MainActivity::onDestroy()")
        super.onDestroy()
    }

    /**
     * For the Up button, any back-stack entry is popped first. Only with an empty stack does the
     * button toggle the drawer, and the event is reported as consumed either way.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                val backStackEntryCount = supportFragmentManager.backStackEntryCount
                if (backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                } else {
                    val drawer = drawerLayout
                    if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
                        drawer.closeDrawer(GravityCompat.START)
                    } else {
                        drawer?.openDrawer(GravityCompat.START)
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Walks permissions by index and checks it against grantResults.size, so a shorter results
        // array is logged rather than read past its end.
        var index                        = 0
        val permissionsLength            = permissions.size
        val grantResultsLength           = grantResults.size
        while (index < permissionsLength) {
            val permission = permissions[index]
            if (index < grantResultsLength) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Volcano", "Volcano     Permission: $permission granted")
                    if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                        // Only a WRITE_EXTERNAL_STORAGE grant records the code. For example,
                        // request code 2 with storage granted makes the next onResume open the
                        // soundfont selector, while a denial leaves the field unchanged.
                        permissionRequestOnResumeAction = requestCode
                    }
                } else {
                    Log.d("Volcano", "Volcano     Permission: " + permission + " revoked, grantResult: " + grantResults[index])
                }
            } else {
                Log.e("Volcano", "Volcano MainActivity::onRequestPermissionsResult invalid grantResult at index $index")
            }
            index++
        }
    }

    override fun onResume() {
        super.onResume()

        // Checked on every resume. A value of -1, 6 or any other unknown code matches no branch
        // and simply falls through to the reset below.
        if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_SELECT_SOUNDFONT)
        {
            FragmentsUtils.showSelectSoundfontFragment(this)
        }
        else if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_PROJECTS)
        {
            FragmentsUtils.showProjectsFragment(this)
        }
        else if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_SAVE_PROJECT)
        {
            FragmentsUtils.showSaveProjectFragment(this)
        }
        else if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_MIDI)
        {
            // The export fragments receive OPEN_NONE (6), not the code that triggered the
            // permission request.
            FragmentsUtils.showExportMidiFragment(this, REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_NONE)
        }
        else if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_OGG)
        {
            FragmentsUtils.showExportOggFragment(this, REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_NONE)
        }
        else if (permissionRequestOnResumeAction == REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_WAV)
        {
            FragmentsUtils.showExportWavFragment(this, REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_NONE)
        }

        // Clearing the code here makes each grant open its fragment once, not on every later
        // resume.
        permissionRequestOnResumeAction = -1
    }

    override fun onStart() {
        Log.d("Volcano", "Volcano MainActivity::onStart()")
        super.onStart()
        // Called on every start, not just once in onCreate, so the drawer and back-stack wiring is
        // set up again after each stop.
        MainActivityDrawerHelper.setupDrawer(
            this, drawerLayout, navigationView,
            R.string.drawer_open, R.string.drawer_close
        )
        MainActivityBackStackUtils.setupBackStack(this, actionBarDrawerToggle)
    }

    override fun onStop() {
        Log.d("Volcano", "Volcano MainActivity::onStop()")

        // The auto-save runs before super.onStop, while the activity is still in its started
        // state. It is skipped if the view model was never created.
        viewModel?.autoSaveActiveProject()
        super.onStop()
        Log.d("Volcano", "Volcano MainActivity::onStop() end")
    }

    private fun initViewModel()
    {
        // ViewModelProviders returns the same view model instance across configuration changes.
        // Each onCreate therefore hands it new forwards and observers bound to the current
        // activity instance.
        viewModel = ViewModelProviders.of(this).get(MainActivityViewModel::class.java)

        viewModel?.setMidiClockServiceListenerForward(MainActivityMidiClockListener(this))
        viewModel?.setMidiConnectorServiceListenerForward(MainActivityMidiConnectorListener(this))
        viewModel?.setMidiVirtualDeviceServiceForward(VirtualDeviceListener(this))
        viewModel?.setMidiProjectListenerForward(MainActivityMidiProjectUpdateListener(this))
        viewModel?.setFluidSynthListenerForward(MainActivityLoadSoundFontListener(this))

        viewModel?.setOnPlaybackListener(MainActivityPlaybackListener(this))

        // The two flags passed to refreshControls are always opposites. For example,
        // clockIsRunning() returning true gives (false, true), while a null view model gives
        // (true, false).
        viewModel?.midiClockServiceLiveData()?.observe(this, Observer<MidiClockService?> { _ ->
            MainActivityToolbarUtils.refreshControls(
                    toolbar,
                    viewModel?.clockIsRunning() != true,
                    viewModel?.clockIsRunning() == true)
        })

        viewModel?.fluidSynthServiceLiveData()?.observe(this, MainActivityFluidSynthServiceObserver(this))
        viewModel?.midiConnectorLiveData()?.observe(this, MainActivityMidiConnectorObserver(this))
        viewModel?.midiVirtualDeviceServiceLiveData()?.observe(this, MainActivityMidiVirtualDeviceObserver(this))

        // Stores the project and then refreshes each fragment found by its tag, while absent
        // fragments are skipped by the safe calls. The tags mix constants and literal strings, and
        // each must equal the tag used when that fragment was added, or its refresh silently never
        // happens.
        viewModel?.midiProjectLiveData()?.observe(this, Observer<MidiProject?> { mp ->
            midiProject = mp
            if (midiProject == null) Log.d("Volcano", "Volcano MainActivity::midiProjectLiveData::observe() midiProject IS NULL")

            val sequencerFragment : SequencerFragment ? =
                    supportFragmentManager.findFragmentByTag(SequencerFragment.TAG) as SequencerFragment?

            sequencerFragment?.refreshItemList()
            sequencerFragment?.refreshMenu()
            val looperFragment : LooperFragment ? =
                    supportFragmentManager.findFragmentByTag("looper_fragment") as LooperFragment?
            looperFragment?.onMidiProjectLoaded()
            val drumPadsFragment : DrumPadsFragment ? =
                    supportFragmentManager.findFragmentByTag(DrumPadsFragment.TAG) as DrumPadsFragment?
            drumPadsFragment?.refreshMenu()
            val patternFragment : PatternFragment ? =
                    supportFragmentManager.findFragmentByTag("pattern_fragment") as PatternFragment?
            patternFragment?.refreshAll()
            val patternVelocityFragment : PatternVelocityFragment ? =
                    supportFragmentManager.findFragmentByTag("pattern_velocity_dialog_fragment") as PatternVelocityFragment?
            patternVelocityFragment?.refreshAll()
            val gridFragment : GridFragment ? =
                    supportFragmentManager.findFragmentByTag("grid_fragment") as GridFragment?
            gridFragment?.refreshAll("midiProjectLiveData()")
            val mixerFragment : MixerFragment ? =
                    supportFragmentManager.findFragmentByTag("mixer_fragment") as MixerFragment?
            mixerFragment?.createFaders()
            val selectGridDrumNotesFragment : SelectGridDrumNotesFragment ? =
                    supportFragmentManager.findFragmentByTag("SelectGridDrumNotesFragment")
                            as SelectGridDrumNotesFragment?
            selectGridDrumNotesFragment?.refreshDrumNotesSelection()
            val sequenceSettingsFragment : SequenceSettingsFragment ? =
                    supportFragmentManager.findFragmentByTag("sequence_settings_fragment")
                            as SequenceSettingsFragment?
            sequenceSettingsFragment?.initInputs()
        })
    }

    // Forwards a clock beat to the looper fragment, if shown
    internal class MainActivityOnBeatRunnable(private val activity : MainActivity) : Runnable
    {
        override fun run() {
            // Looks the fragment up on every run instead of caching it, so a beat always goes to
            // the looper fragment attached at that moment.
            val looperFragment : LooperFragment ? =
                    activity.supportFragmentManager.findFragmentByTag("looper_fragment") as LooperFragment?
            looperFragment?.onBeat()
        }
    }
}
