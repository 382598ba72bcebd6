// Stand-in for Expo's messaging service (built on React Native's native runtime, which cannot run
// on a JVM): Expo's ordinary handling in its plainest form, each push posted as an ordinary
// notification on a default channel, with the app's icon.
package expo.modules.notifications.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.createNotificationChannel(
                NotificationChannel(CANAL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        val notification = NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(message.notification?.title ?: message.data["title"])
            .setContentText(message.notification?.body ?: message.data["body"])
            .setAutoCancel(true)
            .build()
        service.notify(message.messageId.hashCode(), notification)
    }

    companion object {
        const val CANAL = "expo_notifications_default"
    }
}
