/*
 * Turns each incoming Firebase message into a system notification. When the service is created, it
 * also requests the instance ID so that a failure can be logged. onMessageReceived registers the
 * notification channel on Android 8 and later before building the notification, because the
 * builder posts to that channel ID. Every message is posted with ID 0, so each new message
 * replaces the one shown before it instead of stacking.
 */
package fr.solrivo.smartguide.utils.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.MainApp
import org.slf4j.LoggerFactory

/**
 * Service that receives firebase messages and turn them to notifications.
 */
class CustomFirebaseMessagingService : FirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        // Only a failed result is acted on, by logging a warning under the MainApp logger; a
        // successful instance ID is not used here.
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener {
                if (!it.isSuccessful)
                    LoggerFactory.getLogger(MainApp::class.java).warn("Firebase instance Id failed : " + it.exception)
            }
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        /**
         * From android 8, a notification channel need to be created in order to be able to display
         * notifications.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.ANDROID_NOTIFICATION_CHANNEL_NAME)
            val description = getString(R.string.ANDROID_NOTIFICATION_CHANNEL_DESCRIPTION)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel =
                NotificationChannel(
                    getString(R.string.ANDROID_NOTIFICATION_CHANNEL_ID),
                    name,
                    importance
                )
            channel.description = description
            // Creating a channel whose ID already exists only updates its name and description, so
            // calling this on every message keeps the same channel.
            notificationManager.createNotificationChannel(channel)
        }

        val icon = try {
            applicationInfo.icon
        } catch (e: PackageManager.NameNotFoundException) {
            R.mipmap.ic_launcher
        }

        // Requires a message with a notification payload; its title and body are read through
        // non-null assertions.
        val notificationBuilder =
            NotificationCompat.Builder(
                applicationContext,
                getString(R.string.ANDROID_NOTIFICATION_CHANNEL_ID)
            ).setSmallIcon(icon)
                .setContentTitle(message!!.notification!!.title)
                .setContentText(message.notification!!.body)
                .setAutoCancel(true)
                .build()
        // Send the notification
        notificationManager.notify(0, notificationBuilder)
    }
}
