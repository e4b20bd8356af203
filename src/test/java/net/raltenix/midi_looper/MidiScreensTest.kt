/*
 * Exercises the MIDI connection, mapping and viewer screens of MainActivity against a shadowed
 * MidiManager whose first device is a Loopback. Tests open a screen through FragmentsUtils and
 * change connections either by ticking checkboxes or through the connector service. After
 * AppHost.run they compare the rows on screen with the service's isPortConnected state, so view
 * and model must agree. One test adds a USB device by writing into the shadow's static device list
 * and calling the service's private device callback by reflection. Another sends bytes into the
 * Loopback from a second thread and reads the rows of the viewer.
 */
package net.raltenix.midi_looper

import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import midihost.ShadowMidiManager
import net.raltenix.midi_looper.utils.FragmentsUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.util.ReflectionHelpers

// The MIDI screens as a user meets them
@RunWith(RobolectricTestRunner::class)
class MidiScreensTest {
    /** Ticks the Loopback port in the list right under the header row holding [buttonId]. */
    private fun tickUnder(activity: MainActivity, buttonId: Int, checked: Boolean = true) {
        // The button sits in a header row; that row's parent is the column holding each header
        // followed by its port list.
        val row = activity.findViewById<View>(buttonId).parent as View
        // The port list is the sibling right after the header row, and its first child is the row
        // whose checkbox gets set.
        val column = row.parent as ViewGroup
        (column.getChildAt(column.indexOfChild(row) + 1) as ViewGroup).getChildAt(0)
            .findViewById<CheckBox>(R.id.connectCheckBox).isChecked = checked
        AppHost.run(300)
    }

    private fun banner(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentByTag(NoMidiConnectionFragment.TAG)!!.requireView() as ViewGroup

    @Test
    fun headersSitOverThePortsTheAppListensAndSendsToAndTheBannerNamesInputs() {
        val activity = AppHost.mainActivity()
        // Before any port is connected, the second child of the banner names the missing input.
        assertTrue((banner(activity).getChildAt(1) as TextView).text.startsWith("No MIDI input connected"))
        FragmentsUtils.showMidiConnectionsFragment(activity)
        AppHost.run(200)
        val service = activity.midiConnectorService!!
        // outputPorts are the devices' ports the app listens to, inputPorts those it sends to
        fun connected() = listOf(service.outputPorts[0], service.inputPorts[0]).map { service.isPortConnected(it) }
        // The output settings header sits over inputPorts, the ports the app sends to, so only the
        // second entry turns true.
        tickUnder(activity, R.id.outputSettingsImageButton)
        assertEquals(listOf(false, true), connected())
        tickUnder(activity, R.id.outputSettingsImageButton, false)
        // The mapping header sits over outputPorts, the ports the app listens to, so after
        // unticking the first list the pair flips to true, false.
        tickUnder(activity, R.id.inputMappingImageButton)
        assertEquals(listOf(true, false), connected())
        activity.supportFragmentManager.popBackStack()
        AppHost.run(300)
        // Back on the main screen with a listened port connected, the banner is hidden.
        assertEquals(View.GONE, banner(activity).visibility)
    }

    @Test
    fun aSecondPortConnectingTicksItsOwnRow() {
        val activity = AppHost.mainActivity()
        val service = activity.midiConnectorService!!
        // A keyboard with two ports each way is plugged in
        val keys = MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 99, 2, 2, arrayOf("a", "b"), arrayOf("a", "b"),
            Bundle().apply { putString(MidiDeviceInfo.PROPERTY_NAME, "Keys") }, false, MidiDeviceInfo.PROTOCOL_UNKNOWN)
        // Adding the device to the shadow's static list makes MidiManager report it. Calling the
        // service's callback by reflection makes the service take in its ports as it does when a
        // device is plugged in.
        ReflectionHelpers.getStaticField<MutableList<MidiDeviceInfo>>(ShadowMidiManager::class.java, "devices").add(keys)
        ReflectionHelpers.getField<MidiManager.DeviceCallback>(service, "deviceCallback").onDeviceAdded(keys)
        FragmentsUtils.showMidiConnectionsFragment(activity)
        AppHost.run(200)
        // With the Loopback port plus two from Keys there are three input ports, and index 2 is
        // the second port of Keys.
        service.connectInputPort(service.inputPorts[2])
        AppHost.run(300)
        val rows = activity.findViewById<ViewGroup>(R.id.midiInputsLayout)
        // Connecting through the service rather than the checkbox must still tick only the third
        // row on the screen that is already open.
        assertEquals(listOf(false, false, true), (0 until rows.childCount).map { rows.getChildAt(it).findViewById<CheckBox>(R.id.connectCheckBox).isChecked })
        assertEquals(listOf(false, false, true), service.inputPorts.map { service.isPortConnected(it) })
    }

    @Test
    fun mappingOfTheLastControllerOutlastsThePausedScreen() {
        // Spinners report selections at layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        try {
            val activity = AppHost.mainActivity()
            // Mapping 0 is set before the screen opens, so the spinners must show these values
            // rather than overwrite them.
            val mapping = activity.midiProject!!.midiInputsMapping.getControllersMapping(0)
            mapping.type = 29
            mapping.channel = 2
            mapping.trackIndex = 1
            FragmentsUtils.showMidiInputsMappingFragment(activity)
            AppHost.run(200)
            activity.findViewById<View>(R.id.customButton1).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // With real spinner selection, leaving and returning lays the spinners out again, and
            // the mapping must still read 29, 2, 1 afterwards.
            AppHost.leaveAndReturn(activity)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertEquals(listOf(29, 2, 1), listOf(mapping.type, mapping.channel, mapping.trackIndex))
            assertEquals(8, activity.findViewById<ViewGroup>(R.id.debugNoteButtonsLayout).childCount)
        } finally {
            // Cleared in finally so that other tests keep Robolectric's default spinner behaviour
            // even when an assertion fails.
            System.clearProperty("robolectric.useRealSpinnerSelection")
        }
    }

    @Test
    fun mappingListNamesTheAppActions() {
        val activity = AppHost.mainActivity()
        FragmentsUtils.showMidiInputsMappingFragment(activity)
        AppHost.run(200)
        // With "----" at position 0, controller 19 is read from position 20 and controller 30 from
        // position 31.
        val types = activity.findViewById<Spinner>(R.id.controllerEventTypeSpinner).adapter
        // position 0 is "----", then controller n at n + 1
        assertEquals(listOf("19. General Purpose 4", "20. Start", "23. BPM", "24. Undefined", "26. Select Next Sequence", "30. Toggle Track Mute"),
            listOf(19, 20, 23, 24, 26, 30).map { types.getItem(it + 1) })
    }

    @Test
    fun viewerShowsEachQuickMessageWithOnlyItsBytes() {
        val activity = AppHost.mainActivity()
        val service = activity.midiConnectorService!!
        // Connecting the Loopback's output port makes the app listen to what is sent into the
        // Loopback.
        service.connectOutputPort(service.outputPorts[0])
        FragmentsUtils.showMidiInputsViewerFragment(activity)
        AppHost.run(300)
        // The hex action makes each row show its bytes in hexadecimal, so notes 40 to 44 read 28
        // to 2C and velocity 100 reads 64.
        activity.supportFragmentManager.findFragmentByTag("midi_inputs_viewer_dialog_fragment")!!
            .onOptionsItemSelected(RoboMenuItem(R.id.fragmentMidiInputsViewerActionHex))
        // Another app plays into the Loopback; its port thread delivers all before the UI thread runs
        val manager = activity.getSystemService(MidiManager::class.java)
        lateinit var loopbackIn: MidiInputPort
        manager.openDevice(manager.devices[0], { loopbackIn = it.openInputPort(0) }, null)
        // join waits until all five messages are sent, so AppHost.run below finds them all queued.
        Thread {
            for (note in 40..44) {
                // a clock inside note 43
                val bytes = if (note == 43) byteArrayOf(0x90.toByte(), 43, 0xF8.toByte(), 0x5A) else byteArrayOf(0x90.toByte(), note.toByte(), 0x64)
                loopbackIn.send(bytes, 0, bytes.size)
            }
        }.apply { start(); join() }
        AppHost.run(200)
        val rows = activity.findViewById<LinearLayout>(R.id.eventsLayout)
        // 0xF8 is a one-byte MIDI real-time message, so it gets its own row before the note it was
        // sent inside. That note then reads 90 2B 5A with no stray byte.
        assertEquals(listOf("90 28 64", "90 29 64", "90 2A 64", "F8", "90 2B 5A", "90 2C 64"),
            (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.typeTextView).text.toString() })
    }
}
