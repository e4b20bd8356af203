/*
 * Shows the MIDI input and output ports reported by the activity's connector service as rows of
 * check boxes. Toggling a box connects or disconnects that port and records its id in the default
 * shared preferences, in a "|" separated auto-connect list. onStart wires the header buttons and
 * rebuilds both row lists, and onResume updates the virtual device status text. Rows are added in
 * the service's port list order, so the index that findInputIndex or findOutputIndex returns can
 * be used as a child position when onInputPortConnected or onOutputPortConnected ticks a box
 * later. mActivity is captured in onCreate and rootView in onCreateView, and each of the three
 * refresh methods returns early while there is no view.
 */
package net.raltenix.midi_looper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.midi.MidiDeviceInfo
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import java.util.StringTokenizer

import net.raltenix.midi_looper.synth.MidiVirtualDeviceServiceUtils
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midiconnector.DeviceScanActivity
import net.raltenix.midiconnector.miditools.MidiPortWrapper

/**
 * Fragment for MIDI connections management.
 */
class MidiConnectionsFragment : Fragment() {

    companion object {

        const val TAG = "midi_connections_fragment"

        /**
         * Attaches an empty arguments Bundle, and nothing in this fragment reads from it.
         */
        fun newInstance(): MidiConnectionsFragment {
            val fragment =
                MidiConnectionsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set once in onCreate by casting the host activity, and it stays null only if no activity was
     * attached then. Every service lookup goes through it with safe calls, so a null value reads
     * as "no ports" or "not connected".
     */
    private var mActivity: MainActivity? = null

    /**
     * Holds the layout inflated in onCreateView, and onStart and the refresh methods find their
     * widgets through it.
     */
    private var rootView : View? = null

    /**
     * Appends tag to the "|" separated list under the input or output ids key, chosen by the port
     * type. Other types and a null tag change nothing. For example, a stored "a|b" with tag "c"
     * becomes "a|b|c", and tag "b" leaves it unchanged. An empty stored value with tag "c" becomes
     * "c" with no leading separator, because ids is empty.
     */
    private fun addMidiAutoConnectTag(type : Int, tag: String?) {
        if (tag != null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
            val editor = prefs.edit()

            if (type == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                var value = prefs.getString(getString(R.string.prefs_midi_ports_input_ids), "")

                // Reading an empty string when no value is stored gives StringTokenizer a non-null
                // value, and an empty value yields no tokens.
                value = value ?: ""

                val st = StringTokenizer(value, "|")

                val ids = ArrayList<String>()
                while (st.hasMoreTokens()) {
                    val id = st.nextToken()
                    ids.add(id)
                }

                // The check compares whole tokens, so an id that is only a prefix of a stored id
                // does not count as present.
                if (!ids.contains(tag)) {
                    if (ids.size > 0) {
                        value += "|"
                    }
                    value += tag

                    editor.putString(getString(R.string.prefs_midi_ports_input_ids), value)
                }
            } else if (type == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                var value = prefs.getString(getString(R.string.prefs_midi_ports_output_ids), "")

                value = value ?: ""

                val st = StringTokenizer(value, "|")

                val ids = ArrayList<String>()
                while (st.hasMoreTokens()) {
                    val id = st.nextToken()
                    ids.add(id)
                }

                if (!ids.contains(tag)) {
                    if (ids.size > 0) {
                        value += "|"
                    }
                    value += tag

                    editor.putString(getString(R.string.prefs_midi_ports_output_ids), value)
                }
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later read in the same session already sees the new list.
            editor.apply()
        }
    }

    /**
     * This matches by device id and port index, so for a device with several ports the row of
     * that very port is found. It returns -1 for a null wrapper, no service, or no match. The
     * result is used as a child position in midiInputsLayout, which relies on rows being added
     * in port list order.
     */
    private fun findInputIndex(midiPortWrapper: MidiPortWrapper?): Int {
        val portsList =
            mActivity?.midiConnectorService?.inputPorts ?: listOf<MidiPortWrapper>()

        var resIndex = -1
        for ((index, portWrapper) in portsList.withIndex()) {
            val portWrapperId = portWrapper.deviceInfo.id
            if (midiPortWrapper != null && portWrapperId == midiPortWrapper.deviceInfo?.id && portWrapper.portIndex == midiPortWrapper.portIndex) {
                resIndex = index
                break
            }
        }

        return resIndex
    }

    /**
     * Works like findInputIndex but over the service's output ports: it matches device id and port
     * index and returns -1 when nothing matches.
     */
    private fun findOutputIndex(midiPortWrapper: MidiPortWrapper?): Int {
        val portsList =
            mActivity?.midiConnectorService?.outputPorts ?: listOf<MidiPortWrapper>()

        var resIndex = -1
        for ((index, portWrapper) in portsList.withIndex()) {
            val portWrapperId = portWrapper.deviceInfo.id
            if (midiPortWrapper != null && portWrapperId == midiPortWrapper.deviceInfo?.id && portWrapper.portIndex == midiPortWrapper.portIndex) {
                resIndex = index
                break
            }
        }

        return resIndex
    }

    /**
     * Builds the message text for the info dialog, and returns null below API 23 so the dialog
     * then has no message. The word in parentheses is always the opposite direction of the port
     * type constant, so a TYPE_INPUT port is shown as OUTPUT. "Connected" reads False when the
     * activity or service is missing.
     */
    private fun getPortDescription(portWrapper: MidiPortWrapper): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return "Port " + portWrapper.portIndex + "\n\n" +
                    "    Type: " + portWrapper.type +
                    " (" + (if (portWrapper.type == MidiDeviceInfo.PortInfo.TYPE_INPUT) "OUTPUT" else "INPUT") + ")" +
                    "\n    Connected: " + (if (mActivity?.midiConnectorService?.isPortConnected(portWrapper) ?: false) "True" else "False") + "\n\n" +
                    "Device" + "\n\n" +
                    "    Name: " + portWrapper.deviceInfo.properties.getString(MidiDeviceInfo.PROPERTY_NAME) + "\n" +
                    "    Product: " + portWrapper.deviceInfo.properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT) + "\n" +
                    "    Manufacturer: " + portWrapper.deviceInfo.properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER)
        } else {
            return null
        }
    }

    /**
     * Returns null when the activity or service is missing, and addMidiAutoConnectTag and
     * removeMidiAutoConnectTag then write nothing.
     */
    private fun getPortId(portWrapper: MidiPortWrapper) : String? {
        return mActivity?.midiConnectorService?.getId(portWrapper)
    }

    /**
     * Chooses the first non-null of the name, product and manufacturer properties, falling back to
     * "". It appends the port index only when the device has more than one port of this port's
     * type. For example, a device named "Keys" with two input ports gives "Keys [1]" for input
     * port 1, and with a single input port it gives just "Keys". Below API 23 it returns null.
     */
    private fun getPortLabel(portWrapper: MidiPortWrapper?): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var label = portWrapper?.deviceInfo?.properties?.getString(MidiDeviceInfo.PROPERTY_NAME)
            if (label == null) {
                label = portWrapper?.deviceInfo?.properties?.getString(MidiDeviceInfo.PROPERTY_PRODUCT)
            }
            if (label == null) {
                label = portWrapper?.deviceInfo?.properties?.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER) ?: ""
            }

            var addIndex = false
            if (portWrapper != null && portWrapper.getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                if (portWrapper.deviceInfo.inputPortCount > 1) {
                    addIndex = true
                }
            } else if (portWrapper != null && portWrapper.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                if (portWrapper.deviceInfo.outputPortCount > 1) {
                    addIndex = true
                }
            }

            if (addIndex) {
                // label is non-null here, because the manufacturer fallback ends in "".
                label += " [" + portWrapper?.portIndex + "]"
            }

            return label
        } else {
            return null
        }
    }

    /**
     * Only ever ticks the box and never unticks it, so a row that is already ticked stays ticked
     * even when the port is no longer connected. A negative index from findInputIndex or a null
     * wrapper makes it a no-op.
     */
    private fun refreshInputSelected(portIndex : Int, midiPortWrapper: MidiPortWrapper?) {
        if (portIndex < 0 || midiPortWrapper == null) return

        val portsLayout = this.requireView().findViewById(R.id.midiInputsLayout) as LinearLayout?
        var actualCheckBox : CheckBox? = null
        if (portsLayout != null) {
            // getChildAt returns null for an index past the last row, which skips the lookup when
            // the list and the layout are out of step.
            val portContainer = portsLayout.getChildAt(portIndex)
            if (portContainer != null) {
                actualCheckBox = portContainer.findViewById(R.id.connectCheckBox) as CheckBox?
            }
        }

        // Ticking the box fires the listener set in refreshInputsDevices. Because the service
        // already reports the port as connected, that listener neither connects again nor stores
        // the tag again.
        if (mActivity?.midiConnectorService?.isPortConnected(midiPortWrapper) ?: false && actualCheckBox != null) {
            actualCheckBox.isChecked = true
        }
    }

    /**
     * Mirrors refreshInputSelected for the outputs layout: it ticks the row at portIndex only when
     * the service reports the port connected.
     */
    private fun refreshOutputSelected(portIndex : Int, midiPortWrapper: MidiPortWrapper?) {
        if (portIndex < 0 || midiPortWrapper == null) return

        val portsLayout = this.requireView().findViewById(R.id.midiOutputsLayout) as LinearLayout?
        if (portsLayout != null) {
            val portContainer = portsLayout.getChildAt(portIndex)
            if (portContainer != null) {
                val checkBox = portContainer.findViewById(R.id.connectCheckBox) as CheckBox
                if (mActivity?.midiConnectorService?.isPortConnected(midiPortWrapper) ?: false) {
                    checkBox.isChecked = true
                }
            }
        }
    }

    /**
     * Rebuilds the list, keeping every token that differs from tag. index counts only the kept
     * tokens, so a separator goes only between kept ids. For example, removing "b" from "a|b|c"
     * gives "a|c", and removing "a" gives "b|c". Types other than input or output, and a null tag,
     * leave the preferences untouched.
     */
    private fun removeMidiAutoConnectTag(type : Int, tag: String?) {
        if ((type == MidiDeviceInfo.PortInfo.TYPE_OUTPUT || type == MidiDeviceInfo.PortInfo.TYPE_INPUT) && tag != null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
            val editor = prefs.edit()

            // Starts from the input list and replaces it with the output list for TYPE_OUTPUT. The
            // write below then goes back to the same key.
            var value = prefs.getString(getString(R.string.prefs_midi_ports_input_ids), "")!!
            if (type == MidiDeviceInfo.PortInfo.TYPE_OUTPUT)
                value = prefs.getString(getString(R.string.prefs_midi_ports_output_ids), "")!!

            val st = StringTokenizer(value, "|")

            var resValue = ""
            var index = 0
            while (st.hasMoreTokens()) {
                val id = st.nextToken()
                if (id != tag) {
                    if (index > 0) {
                        resValue += "|"
                    }
                    resValue += id
                    ++index
                }
            }

            if (type == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                editor.putString(getString(R.string.prefs_midi_ports_input_ids), resValue)
            } else {
                editor.putString(getString(R.string.prefs_midi_ports_output_ids), resValue)
            }
            editor.apply()
        }
    }

    /**
     * Both the title and the message come from helpers that return null below API 23.
     */
    private fun showPortDescriptionDialog(portWrapper: MidiPortWrapper) {
        val builder = AlertDialog.Builder(mActivity as Context)
        builder.setTitle(getPortLabel(portWrapper));
        builder.setMessage(getPortDescription(portWrapper));

        val dialog = builder.create();
        dialog.show();
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Captures the host activity before onCreateView, so the toolbar title call there already
        // has it.
        mActivity = activity as MainActivity?
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.midi_connections, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call onCreateOptionsMenu would not be invoked, and the menu with the
        // viewer, Bluetooth and clear actions would not appear.
        setHasOptionsMenu(true)

        rootView = inflater.inflate(R.layout.fragment_midi_connections, container, false)

        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, getString(R.string.midi))

        return rootView
    }

    /**
     * Ticks the row of a newly connected input port. It returns first when there is no view,
     * because refreshInputSelected calls requireView, which throws without one.
     */
    fun onInputPortConnected(midiPortWrapper: MidiPortWrapper?) {
        view ?: return
        refreshInputSelected(findInputIndex(midiPortWrapper), midiPortWrapper)
    }

    /**
     * Handles the inputs viewer, Bluetooth scan and clear auto-connect actions, and then always
     * returns the result of super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (activity != null) {
            val id = item.itemId
            if (id == R.id.action_inputs_viewer) {
                FragmentsUtils.showMidiInputsViewerFragment(activity)
            } else if (id == R.id.action_bluetooth) {
                val intent = Intent(activity, DeviceScanActivity::class.java)
                activity!!.startActivity(intent)
            } else if (id == R.id.action_clear_auto_connect) {
                // The auto connect ids are stored in the default shared preferences
                val editor = PreferenceManager.getDefaultSharedPreferences(mActivity!!).edit()

                // Putting null for a key removes it from the preferences, so later reads fall back
                // to the empty default and both lists start over.
                editor.putString(getString(R.string.prefs_midi_ports_input_ids), null)
                editor.putString(getString(R.string.prefs_midi_ports_output_ids), null)

                editor.apply()

                Toast.makeText(mActivity, "Auto connect cleared", Toast.LENGTH_SHORT).show()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Output counterpart of onInputPortConnected, and it returns while no view exists for the same
     * reason.
     */
    fun onOutputPortConnected(midiPortWrapper: MidiPortWrapper?) {
        view ?: return
        refreshOutputSelected(findOutputIndex(midiPortWrapper), midiPortWrapper)
    }

    /**
     * Updates the virtual device status text each time the fragment becomes visible again.
     */
    override fun onResume() {
        super.onResume()

        refreshVirtualDevices()
    }

    /**
     * Listeners are set again on every start, replacing the earlier ones. Both port lists are then
     * rebuilt so the rows match the service's current ports.
     */
    override fun onStart() {
        super.onStart()

        val inputsSettingsImageButton =
            rootView?.findViewById(R.id.inputsSettingsImageButton) as ImageButton?

        inputsSettingsImageButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (activity != null) {
                    val inputsSettingsDialogFragment =
                        MidiInputsSettingsDialogFragment.newInstance()

                    inputsSettingsDialogFragment.show(
                        activity!!.supportFragmentManager,
                        "midi_inputs_settings_dialog_fragment"
                    )
                }
            }
        })

        val inputMappingImageButton =
            rootView?.findViewById(R.id.inputMappingImageButton) as ImageButton?

        inputMappingImageButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                FragmentsUtils.showMidiInputsMappingFragment(mActivity)
            }
        })

        val outputsSettingsImageButton =
            rootView?.findViewById(R.id.outputSettingsImageButton) as ImageButton?

        outputsSettingsImageButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (activity != null) {
                    val outputsSettingsDialogFragment =
                        MidiOutputsSettingsDialogFragment.newInstance()

                    outputsSettingsDialogFragment.show(
                        activity!!.supportFragmentManager,
                        "midi_outputs_settings_dialog_fragment"
                    )
                }
            }
        })

        refreshInputsDevices()
        refreshOutputDevices()
    }

    /**
     * Clears the inputs layout and adds one row per input port, in service order. Each row's box
     * connects or disconnects its port and keeps the auto-connect list in step. It returns without
     * changes when there is no view, when running below API 23, or when there is no activity or
     * service.
     */
    fun refreshInputsDevices() {
        view ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

        if (mActivity == null || mActivity?.midiConnectorService == null) return

        // Get names of the virtual devices implemented by this app
        val appMidiServiceDevicesNames =
            MidiVirtualDeviceServiceUtils.getAppMidiServiceDevicesNames(mActivity as Activity, R.xml.synth_device_info)

        // This local, non-null copy shadows the field, so the listeners below keep using this
        // activity even if the field changes later.
        val mActivity = (mActivity as MainActivity)

        val inflater = mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val parent = rootView?.findViewById(R.id.midiInputsLayout) as LinearLayout?

        parent?.removeAllViews();

        val portsList =
            mActivity.midiConnectorService?.inputPorts ?: listOf<MidiPortWrapper>()

        for ((index, portWrapper) in portsList.withIndex()) {
            if (portWrapper == null) continue

            // A port without a name gives "", which is then compared against the app's own virtual
            // device names.
            val deviceName = portWrapper.deviceInfo.properties.getString(MidiDeviceInfo.PROPERTY_NAME) ?: ""

            val portContainer =
                inflater.inflate(R.layout.fragment_midi_connections_port, parent, false)

            val checkBox = portContainer.findViewById(R.id.connectCheckBox) as CheckBox

            // Disable connection to itself midi devices when needed
            if (appMidiServiceDevicesNames.contains(deviceName)) {
                // A disabled box can still be ticked by refreshInputSelected, because that check
                // happens in code rather than through a click.
                checkBox.isEnabled = false
            }

            checkBox.text = getPortLabel(portWrapper)

            // When the box is ticked, the port is connected and its id stored only if the service
            // reports it not yet connected. A missing service counts as connected, so nothing
            // happens. When the box is unticked, the port is disconnected and its id removed
            // without any check.
            checkBox.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    if (!(mActivity.midiConnectorService?.isPortConnected(portWrapper) ?: true)) {
                        mActivity.midiConnectorService?.connectInputPort(portWrapper)

                        // Store autoconnected devices
                        addMidiAutoConnectTag(portWrapper.type, getPortId(portWrapper))
                    }
                } else {
                    mActivity.midiConnectorService?.disconnectInputPort(portWrapper)

                    // Store autoconnected devices
                    removeMidiAutoConnectTag(portWrapper.type, getPortId(portWrapper))
                }
            }

            portContainer.findViewById<View>(R.id.infoButton)
                .setOnClickListener {
                    showPortDescriptionDialog(portWrapper);
                }

            parent?.addView(portContainer)

            // This runs after addView so getChildAt(index) finds this row, and after the listener
            // is set, so the listener sees the tick but skips connecting an already connected
            // port.
            refreshInputSelected(index, portWrapper);
        }
    }

    /**
     * Mirrors refreshInputsDevices for output ports and the outputs layout. It returns without
     * changes when there is no view, no activity or no service, or below API 23.
     */
    fun refreshOutputDevices() {
        view ?: return
        val mActivity = this.mActivity ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

        if (mActivity.midiConnectorService != null) {

            // Get names of the virtual devices implemented by this app
            val appMidiServiceDevicesNames =
                MidiVirtualDeviceServiceUtils.getAppMidiServiceDevicesNames(mActivity, R.xml.synth_device_info)

            val inflater = mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val parent = rootView?.findViewById(R.id.midiOutputsLayout) as LinearLayout?

            parent?.removeAllViews()

            val portsList =
                mActivity.midiConnectorService?.outputPorts ?: listOf<MidiPortWrapper>()

            for ((index, portWrapper) in portsList.withIndex()) {
                if (portWrapper == null) continue

                val deviceName = portWrapper.deviceInfo.properties.getString(MidiDeviceInfo.PROPERTY_NAME) ?: ""
                val portContainer =
                    inflater.inflate(R.layout.fragment_midi_connections_port, parent, false)
                val checkBox = portContainer.findViewById(R.id.connectCheckBox) as CheckBox

                // Disable connection to itself midi devices when needed
                if (appMidiServiceDevicesNames.contains(deviceName)) {
                    checkBox.isEnabled = false
                }

                checkBox.text = getPortLabel(portWrapper)

                checkBox.setOnCheckedChangeListener { _, checked ->
                    if (checked) {
                        // As with inputs, a missing service is treated as connected, so ticking
                        // the box neither connects the port nor stores its id.
                        if (!(mActivity.midiConnectorService?.isPortConnected(portWrapper) ?: true)) {
                            mActivity.midiConnectorService?.connectOutputPort(portWrapper)

                            // Store autoconnected devices
                            addMidiAutoConnectTag(portWrapper.type, getPortId(portWrapper))
                        }
                    } else {
                        mActivity.midiConnectorService?.disconnectOutputPort(portWrapper)

                        // Store autoconnected devices
                        removeMidiAutoConnectTag(portWrapper.type, getPortId(portWrapper))
                    }
                }
                portContainer.findViewById<View>(R.id.infoButton)
                    .setOnClickListener {
                        showPortDescriptionDialog(portWrapper);
                    }

                parent?.addView(portContainer)

                // Runs after the row is added and its listener is set, so the tick finds this row
                // and does not connect the port a second time.
                refreshOutputSelected(index, portWrapper)
            }
        }
    }

    /**
     * Shows the virtual device service's input and output connection flags. When the activity or
     * service is missing, both read as not connected. Below API 23 the text is left as it is.
     */
    fun refreshVirtualDevices() {
        view ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            val outputsTextView =
                requireView().findViewById(R.id.midiVirtualDeviceOutputsTextView) as TextView?

            outputsTextView?.text = if (mActivity?.midiVirtualDeviceService?.outputConnected ?: false) "Output connected" else "Output not connected"

            val inputsTextView =
                requireView().findViewById(R.id.midiVirtualDeviceInputsTextView) as TextView?
            inputsTextView?.text = if (mActivity?.midiVirtualDeviceService?.inputConnected ?: false) "Input connected" else "Input not connected"
        }
    }
}
