/*
 * Logs the intent's "action" string extra and broadcasts the same intent again. Only receivers
 * that hold the permission named "test" receive it.
 */
package net.raltenix.midi_looper.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationListener extends BroadcastReceiver {
    /*
        Received the action broadcast and sent as a broadcast the received one
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Volcano", "Volcano NotificationListener::onReceive()");

        String action = intent.getStringExtra("action");

        Log.d("Volcano", "Volcano NotificationListener::onReceive() action: " + action);

        // The intent goes out unchanged, with the same extras and action it arrived with.
        context.sendBroadcast(intent, "test");

    }
}
