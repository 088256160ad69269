/*
 * Posts a high-importance status notification with a given message on its own channel. show
 * returns silently when posting is not allowed. Because the notification id is fixed, each message
 * replaces the previous one rather than stacking.
 */
package com.dorbetix.tablet.floating

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dorbetix.tablet.R

object SwitchOperationNotifier {
    private const val TAG = "SwitchOperationNotifier"
    private const val CHANNEL_ID = "vca_switch_operation_alerts"
    private const val NOTIFICATION_ID = 1002

    fun ensureChannel(context: Context) {
        // Channels exist only from API 26; below that, priority on the builder stands in for
        // importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.switch_notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        )
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    fun show(context: Context, message: String) {
        // On API 33 and above, POST_NOTIFICATIONS must be granted at runtime, otherwise nothing is
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return

        // Called on every show; recreating an existing channel id does not duplicate it.
        ensureChannel(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .build()

        try {
            // notify can still throw SecurityException if permission is revoked in between, so it
            // is caught and logged.
            manager.notify(NOTIFICATION_ID, notification)
        } catch (error: SecurityException) {
            Log.w(TAG, "Notification permission is unavailable", error)
        }
    }
}
