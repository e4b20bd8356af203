/*
 * onCreate sets up the list, fetches the LE scanner and leaves at once when there is none, then
 * asks for location access. Scanning runs between onResume and onPause and is filtered to the MIDI
 * service UUID. Each newly found device is appended both to devices and to the list adapter, which
 * keeps the two in the same order. A tap opens the device at that position through MidiManager;
 * the opened device goes into the static openedDevices list and the activity finishes.
 */
package net.raltenix.midiconnector;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.raltenix.midi_looper.R;

/**
 * Scans for Bluetooth LE MIDI devices while shown and lists them. Tapping one opens it through
 * MidiManager, so it joins the MIDI devices and its ports appear in MidiConnectorService.
 */
public class DeviceScanActivity extends Activity {
    /**
     * Service UUID for the scan filter; only devices advertising this service reach scanCallback.
     */
    private static final ParcelUuid MIDI_SERVICE_UUID = ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");

    /**
     * A Bluetooth MIDI device stays connected only while it is open, so the opened devices are
     * kept for the life of the process.
     */
    private static final List<MidiDevice> openedDevices = new ArrayList<>();

    /**
     * Same order as the adapter's rows, so a tapped row position indexes the device directly.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // BluetoothDevice equality is by address, so a device reported many times is listed
            // once; a device with no name is shown by its address.
            if (!devices.contains(device)) {
                devices.add(device);
                adapter.add(device.getName() != null ? device.getName() : device.getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.devicesListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDevice(devices.get(position));
            }
        });

        // Null when Bluetooth is off
        scanner = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        // Returning here skips the permission request; onResume and onPause check scanner as well,
        // since it stays null.
        if (scanner == null) {
            Toast.makeText(this, "Bluetooth is off", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // BLE scan results need the location permission; the scan restarts in onResume once it is granted
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scanner != null) {
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(MIDI_SERVICE_UUID).build();
            // A new scan starts on each resume and is stopped in onPause with the same callback
            // instance, which identifies the scan to stop.
            scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    private void openDevice(BluetoothDevice device) {
        MidiManager midiManager = (MidiManager) getSystemService(Context.MIDI_SERVICE);
        // The listener is posted to the main looper, so finish runs on the UI thread.
        midiManager.openBluetoothDevice(device, new MidiManager.OnDeviceOpenedListener() {
            @Override
            public void onDeviceOpened(MidiDevice midiDevice) {
                // midiDevice is null when opening fails; the activity finishes in both cases.
                if (midiDevice != null) {
                    openedDevices.add(midiDevice);
                }
                finish();
            }
        }, new Handler(Looper.getMainLooper()));
    }
}
