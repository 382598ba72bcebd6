/*
 * Robolectric tests of ServiceBulles, the messaging service. A data push of type "message" becomes
 * a conversation notification on CANAL with bubble metadata, a dynamic shortcut and a
 * MessagingStyle thread stored in the "bridevia_fils" preferences under its convoId; other pushes,
 * and any push before Android 11, take ExpoFirebaseMessagingService's ordinary path. recevoir
 * builds a RemoteMessage from a data map and calls onMessageReceived directly, and message fills
 * in a default conversation. Conversation notifications are posted under convoId.hashCode(), which
 * is how the tests fetch them from the shadow NotificationManager.
 */
package app.bridevia.natif

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import java.net.InetSocketAddress
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceBullesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gestionnaire = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(gestionnaire)
    private val service = Robolectric.setupService(ServiceBulles::class.java)

    /**
     * The builder needs a destination; the tests vary only the data map.
     */
    private fun recevoir(vararg donnees: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("bridevia@fcm.googleapis.com").setData(mapOf(*donnees)).build())

    /**
     * quand is the time as a millisecond string, read back as the notification's when, so "1000"
     * gives 1000L.
     */
    private fun message(id: String = "c1", texte: String = "Salut", photo: String = "") = recevoir(
        "type" to "message", "convoId" to id, "nom" to "Ana", "texte" to texte,
        "quand" to "1000", "deId" to "u1", "photo" to photo,
    )

    /**
     * Gives the thread's texts oldest first; the !! fails if the notification has no
     * MessagingStyle.
     */
    private fun fil(n: Notification) =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!.messages.map { it.text.toString() }

    @Test
    fun discussion() {
        // Resolves the service that the manifest registers for FCM events in this package, which
        // must be ServiceBulles.
        val enregistre = app.packageManager.resolveService(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0,
        )
        assertEquals(ServiceBulles::class.java.name, enregistre!!.serviceInfo.name)
        message(photo = "data:image/png;base64,$PHOTO_3X2")
        val n = notifications.getNotification("c1".hashCode())
        val canal = gestionnaire.getNotificationChannel(ServiceBulles.CANAL)
        assertEquals(ServiceBulles.CANAL, n.channelId)
        assertTrue(canal.canBubble())
        // The channel's sound is the raw resource's android.resource URI, built from the package
        // name and the resource id.
        assertEquals(Uri.parse("android.resource://app.bridevia.natif/${R.raw.bridevia_recu}"), canal.sound)
        assertEquals("convo_c1", n.shortcutId)
        // Exactly one dynamic shortcut, with id "convo_" plus the convoId, matching the
        // notification's shortcutId.
        assertEquals(listOf("convo_c1"), app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.map { it.id })

        // The bubble opens ActiviteBulle with the conversation's id and name as extras.
        val bulle = shadowOf(n.bubbleMetadata!!.intent).savedIntent
        assertEquals(ActiviteBulle::class.java.name, bulle.component!!.className)
        assertEquals("c1" to "Ana", bulle.getStringExtra("convoId") to bulle.getStringExtra("nom"))
        // A tap opens MainActivity at the conversation's deep link instead.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("bridevia://conversation/c1", tap.dataString)
        assertEquals(listOf("Salut"), fil(n))
        assertEquals(1000L, n.`when`)

        // A non-square photo is cropped square.
        val photo = n.bubbleMetadata!!.icon!!.bitmap
        assertEquals(2 to 2, photo.width to photo.height)
    }

    @Test
    fun filDeSixMessages() {
        // Seven messages keep only the last six, so m1 is dropped and the order stays oldest
        // first.
        for (i in 1..7) message(texte = "m$i")
        assertEquals((2..7).map { "m$it" }, fil(notifications.getNotification("c1".hashCode())))

        // A stored thread that is not JSON starts again.
        app.getSharedPreferences("bridevia_fils", Context.MODE_PRIVATE).edit().putString("c2", "pas du JSON").commit()
        // commit() above wrote synchronously, so this message finds the unreadable thread and
        // starts a fresh one.
        message(id = "c2", texte = "nouveau")
        assertEquals(listOf("nouveau"), fil(notifications.getNotification("c2".hashCode())))
    }

    @Test
    fun rienAfficher() {
        // A blank convoId posts nothing.
        message(id = " ")
        assertEquals(0, notifications.size())

        // With notifications disabled nothing is posted, yet the message is still appended to the
        // stored thread.
        notifications.setNotificationsEnabled(false)
        message(texte = "gardé")
        assertEquals(0, notifications.size())
        val garde = app.getSharedPreferences("bridevia_fils", Context.MODE_PRIVATE).getString("c1", null)
        assertTrue(garde!!.contains("gardé"))
    }

    @Test
    fun photos() {
        // Port 0 takes any free port; the server answers /photo with PHOTO_3X2's bytes.
        val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/photo") { echange ->
                val octets = Base64.getDecoder().decode(PHOTO_3X2)
                echange.sendResponseHeaders(200, octets.size.toLong())
                echange.responseBody.use { it.write(octets) }
            }
            start()
        }
        try {
            // The server stops right after this call, so the service must fetch the photo before
            // onMessageReceived returns.
            message(id = "c2", photo = "http://127.0.0.1:${serveur.address.port}/photo")
        } finally {
            serveur.stop(0)
        }
        val photo = notifications.getNotification("c2".hashCode()).bubbleMetadata!!.icon!!.bitmap
        assertEquals(2 to 2, photo.width to photo.height)

        // A photo that does not decode gives the launcher icon.
        message(photo = "data:image/png;base64,A")
        val icone = notifications.getNotification("c1".hashCode()).bubbleMetadata!!.icon!!
        assertEquals(Icon.TYPE_RESOURCE to R.mipmap.ic_launcher, icone.type to icone.resId)
    }

    @Test
    fun notificationOrdinaire() {
        // A type other than "message" takes the ordinary path, with the title from the data and
        // the app's launcher icon.
        recevoir("type" to "annonce", "title" to "Titre", "body" to "Texte")
        val ordinaire = notifications.allNotifications.single()
        assertEquals(ExpoFirebaseMessagingService.CANAL, ordinaire.channelId)
        assertEquals("Titre", ordinaire.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.mipmap.ic_launcher, ordinaire.smallIcon.resId)

        // Before Android 11, a conversation push takes the ordinary path too.
        sousSdk(Build.VERSION_CODES.Q) { message(id = "c9") }
        // The Android 10 message joined the ordinary channel, and CANAL was never created.
        assertEquals(listOf(ExpoFirebaseMessagingService.CANAL), notifications.allNotifications.map { it.channelId })
        assertEquals(null, gestionnaire.getNotificationChannel(ServiceBulles.CANAL))
    }

    private companion object {
        const val PHOTO_3X2 = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR42mP4z8AAQQxwFgBB0gX7b/EWxwAAAABJRU5ErkJggg=="
    }
}
