/*
 * Posts a local notification that opens SplashActivity when tapped. display first builds the
 * notification, then creates the channel on Android 8 and later, and finally posts the
 * notification under the caller's notificationId. The channel uses the same ID, name and
 * description resources as the Firebase service, so both kinds of notification share one channel.
 * Reusing a notificationId replaces the earlier notification instead of adding another.
 */
package fr.solrivo.smartguide.utils.notifications

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.ui.activity.SplashActivity

/**
 * Custom notification.
 */
class CustomNotification {
    fun display(
        activityContext: Activity,
        title: String,
        content: String,
        notificationId: Int
    ) {
        val CHANNEL_ID = activityContext.getString(R.string.ANDROID_NOTIFICATION_CHANNEL_ID)

        val intent = Intent(activityContext, SplashActivity::class.java)
        // The NEW_TASK flag plus the MAIN action and LAUNCHER category mirror the intent the
        // launcher icon sends.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.action = Intent.ACTION_MAIN;
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // With request code 0 and FLAG_UPDATE_CURRENT, every call shares one PendingIntent, which
        // is updated to the latest intent.
        val pendingIntent = PendingIntent.getActivity(
            activityContext, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        var builder = NotificationCompat.Builder(activityContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    activityContext.resources, R.mipmap.ic_launcher
                )
            )
            .setContentTitle(title)
            .setContentText(content)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        // The channel must exist before notify is called. On older versions the channel ID is
        // ignored and the priority set above applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = activityContext.getString(R.string.ANDROID_NOTIFICATION_CHANNEL_NAME)
            val description =
                activityContext.getString(R.string.ANDROID_NOTIFICATION_CHANNEL_DESCRIPTION)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                this.description = description
            }

            val notificationManager =
                activityContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            notificationManager.createNotificationChannel(channel)
        }

        // notificationId selects the slot: two calls with ID 5 leave one notification, showing the
        // second title and content.
        NotificationManagerCompat.from(activityContext)
            .notify(notificationId, builder.build())
    }
}
