/*
 * Keeps one device callback registered with the MidiManager for the process and passes each added,
 * removed or status-changed event on to the callbacks registered with the monitor. getInstance
 * builds the monitor on its first call, and building it registers the inner callback. Later calls
 * return that same instance and ignore the manager they are given. Each platform event is wrapped
 * in an Event and given to dispatch. dispatch walks the callback map under the lock it shares with
 * registration and unregistration, and either calls each callback at once or posts the call to
 * that callback's Handler.
 */
package net.raltenix.midiconnector.miditools;

import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one device callback on the MidiManager for the whole process and passes each event on to
 * the callbacks registered here, each on its own handler (or at once when the handler is null).
 */
public class MidiDeviceMonitor {
    private static MidiDeviceMonitor mInstance;

    /**
     * Keyed by callback, so registering the same callback again replaces its handler instead of
     * adding a second entry; a null handler means delivery on the dispatching thread.
     */
    private final Map<MidiManager.DeviceCallback, Handler> mCallbacks = new HashMap<>();

    private MidiDeviceMonitor(MidiManager midiManager) {
        midiManager.registerDeviceCallback(new MyDeviceCallback(), null);
    }

    /**
     * Synchronized on the class so that two first calls cannot each build a monitor and register
     * two platform callbacks.
     */
    public static synchronized MidiDeviceMonitor getInstance(MidiManager midiManager) {
        if (mInstance == null) {
            mInstance = new MidiDeviceMonitor(midiManager);
        }
        return mInstance;
    }

    public void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        synchronized (mCallbacks) {
            mCallbacks.put(callback, handler);
        }
    }

    public void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    private interface Event {
        void deliver(MidiManager.DeviceCallback callback);
    }

    /**
     * Direct deliveries run while the lock is held, so a callback called here cannot register or
     * unregister from another thread until the loop ends; posted deliveries run later, outside the
     * lock.
     */
    private void dispatch(final Event event) {
        synchronized (mCallbacks) {
            for (final Map.Entry<MidiManager.DeviceCallback, Handler> entry : mCallbacks.entrySet()) {
                if (entry.getValue() == null) {
                    event.deliver(entry.getKey());
                } else {
                    // The Runnable is queued before it runs, so a callback unregistered after this
                    // point still gets the event.
                    entry.getValue().post(new Runnable() {
                        @Override
                        public void run() {
                            event.deliver(entry.getKey());
                        }
                    });
                }
            }
        }
    }

    /**
     * Each override captures its argument in an Event, so the same dispatch code serves all three
     * kinds of event.
     */
    private class MyDeviceCallback extends MidiManager.DeviceCallback {
        @Override
        public void onDeviceAdded(final MidiDeviceInfo device) {
            dispatch(new Event() {
                @Override
                public void deliver(MidiManager.DeviceCallback callback) {
                    callback.onDeviceAdded(device);
                }
            });
        }

        @Override
        public void onDeviceRemoved(final MidiDeviceInfo device) {
            dispatch(new Event() {
                @Override
                public void deliver(MidiManager.DeviceCallback callback) {
                    callback.onDeviceRemoved(device);
                }
            });
        }

        @Override
        public void onDeviceStatusChanged(final MidiDeviceStatus status) {
            dispatch(new Event() {
                @Override
                public void deliver(MidiManager.DeviceCallback callback) {
                    callback.onDeviceStatusChanged(status);
                }
            });
        }
    }
}
