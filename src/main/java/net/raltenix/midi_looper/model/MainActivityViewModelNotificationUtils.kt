/*
 * Builds and posts the app's notification, using a custom RemoteViews layout whose play and stop
 * buttons send broadcasts. Both broadcasts share one action and differ only in an extra stored
 * under NOTIFICATION_BROADCAST_ACTION_ID, so a receiver must read that extra to tell them apart.
 * Tapping the body of the notification opens MainActivity. The built notification is also returned
 * to the caller.
 */
package net.raltenix.midi_looper.model

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import net.raltenix.midi_looper.MainActivity
import net.raltenix.midi_looper.R

object MainActivityViewModelNotificationUtils {

    const val NOTIFICATION_BROADCAST_INTENT_ACTION = "notification_action"
    const val NOTIFICATION_BROADCAST_ACTION_ID = "notification_broadcast_action_id"
    const val NOTIFICATION_BROADCAST_ACTION_STOP = 0
    const val NOTIFICATION_BROADCAST_ACTION_PLAY = 1

    fun initNotification(context: Context, notificationManager: NotificationManagerCompat): Notification {
        val remoteViews = RemoteViews(context.packageName, R.layout.notification)

        val playIntent = Intent(NOTIFICATION_BROADCAST_INTENT_ACTION)
        playIntent.putExtra(NOTIFICATION_BROADCAST_ACTION_ID, NOTIFICATION_BROADCAST_ACTION_PLAY)
        // The request codes 0 and 1 keep the two PendingIntents separate. Their Intents differ
        // only in extras, which PendingIntent matching ignores. With equal codes the second
        // getBroadcast would hand back the first intent, and both buttons would send PLAY.
        remoteViews.setOnClickPendingIntent(R.id.notificationStartImageButton, PendingIntent.getBroadcast(context, 0, playIntent, 0))

        val stopIntent = Intent(NOTIFICATION_BROADCAST_INTENT_ACTION)
        stopIntent.putExtra(NOTIFICATION_BROADCAST_ACTION_ID, NOTIFICATION_BROADCAST_ACTION_STOP)
        remoteViews.setOnClickPendingIntent(R.id.notificationStopImageButton, PendingIntent.getBroadcast(context, 1, stopIntent, 0))

        val builder: NotificationCompat.Builder
        // Notification channels exist from API 26. Creating a channel again with an existing id
        // keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("ID", "Name", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
            builder = NotificationCompat.Builder(context, channel.id)
        } else {
            builder = NotificationCompat.Builder(context)
        }

        val showAppIntent = Intent(context.applicationContext, MainActivity::class.java)
        // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity and closes the
        // activities above it, instead of stacking a new copy.
        showAppIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP

        val notification = builder.setSmallIcon(R.drawable.icon_app_ffffff)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(remoteViews)
            .setShowWhen(false)
            .setAutoCancel(false)
            .setContentIntent(PendingIntent.getActivity(context, 0, showAppIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        // A later call with the same tag and id replaces the posted notification rather than
        // adding a second one.
        notificationManager.notify("TAG", 1, notification)

        return notification
    }

}
