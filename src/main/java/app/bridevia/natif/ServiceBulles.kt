package app.bridevia.natif

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Service de notification des messages : à partir d'Android 11, il affiche
 * un message reçu comme une discussion avec bulle.
 *
 * Il hérite du service d'Expo et ne reprend la main que sur les messages.
 * Tout le reste continue de passer par la logique d'origine.
 *
 * Si l'affichage de la bulle échoue, le message passe tout de même par la
 * notification ordinaire, sinon il ne s'afficherait jamais.
 */
class ServiceBulles : ExpoFirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val donnees = message.data

        // Only data messages of type "message" on Android 11 or later take the bubble path. Every
        // other payload, and every older device, keeps Expo's own handling.
        val estUnMessage = donnees["type"] == "message" &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

        if (!estUnMessage) {
            super.onMessageReceived(message)
            return
        }

        // Only an exception falls back to Expo. The early returns inside afficherDiscussion, for a
        // blank convoId or refused notifications, show nothing at all.
        try {
            afficherDiscussion(donnees)
        } catch (e: Exception) {
            Log.e(JOURNAL, "bulle impossible, on repasse par la notification ordinaire", e)
            super.onMessageReceived(message)
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun afficherDiscussion(d: Map<String, String?>) {
        val idConversation = d["convoId"].orEmpty()
        // Without a conversation id there is no shortcut, notification id or thread key, so the
        // message is dropped.
        if (idConversation.isBlank()) return

        val nom = d["nom"].orEmpty().ifBlank { "Un membre" }
        val apercu = d["texte"].orEmpty().ifBlank { "vous a écrit" }
        // A missing or non-numeric "quand" is stamped with the current time.
        val recu = d["quand"]?.toLongOrNull() ?: System.currentTimeMillis()

        creerCanal()

        // La photo sert d'icône à la bulle, au raccourci et à l'expéditeur.
        val photo = telechargerIcone(d["photo"])
            ?: IconCompat.createWithResource(this, R.mipmap.ic_launcher)

        // The key falls back to the conversation id when "deId" is blank, so the sender stays
        // stable within one conversation.
        val expediteur = Person.Builder()
            .setKey(d["deId"].orEmpty().ifBlank { idConversation })
            .setName(nom)
            .setIcon(photo)
            .setImportant(true)
            .build()

        // La discussion doit exister comme raccourci : Android rattache la
        // bulle et la conversation à ce raccourci.
        val raccourci = "convo_$idConversation"
        // The shortcut is pushed before notify, so the id given to setShortcutId already names a
        // published shortcut.
        publierRaccourci(raccourci, idConversation, nom, photo, expediteur)

        // Contenu de la bulle : cette activité-ci est celle qu'Android glisse
        // dans la bulle quand l'utilisateur la lui octroie.
        val intentionBulle = PendingIntent.getActivity(
            this,
            idConversation.hashCode(),
            Intent(this, ActiviteBulle::class.java)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("convoId", idConversation)
                .putExtra("nom", nom)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Le tap ouvre l'application telle qu'elle est déjà ouverte, pas une
        // seconde copie, sur le lien de la conversation.
        val intentionApp = PendingIntent.getActivity(
            this,
            ("app_$idConversation").hashCode(),
            Intent(this, MainActivity::class.java)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("bridevia://conversation/$idConversation"))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Le téléphone reconstruit la conversation à chaque affichage : sans
        // cette mémoire, chaque nouveau message ne montrerait que l'unique
        // ligne reçue, et non le fil. Le fil tient donc dans les préférences.
        val fil = memoireDuFil(idConversation, nom, apercu, recu)

        val self = Person.Builder().setName("Moi").build()
        val styleMessages = NotificationCompat.MessagingStyle(self).also { style ->
            // The thread comes back oldest first, and every line is attributed to the one sender.
            for ((texte, date) in fil) {
                style.addMessage(texte, date, expediteur)
            }
        }

        val metadonneesBulle = NotificationCompat.BubbleMetadata.Builder(
            intentionBulle,
            photo,
        )
            .setDesiredHeight(640)
            // La notification reste aussi dans le volet, à côté de la bulle.
            .setSuppressNotification(false)
            .build()

        val notification = NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_bulle_bridevia)
            .setStyle(styleMessages)
            .setShortcutId(raccourci)
            .setLocusId(androidx.core.content.LocusIdCompat(raccourci))
            .setBubbleMetadata(metadonneesBulle)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            // PRIVATE : sur l'écran verrouillé, le contenu reste masqué.
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(intentionApp)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setWhen(recu)
            .build()

        val service = NotificationManagerCompat.from(this)
        // This check comes after memoireDuFil, so the message is kept in the thread even when
        // nothing is shown.
        if (!service.areNotificationsEnabled()) {
            Log.w(JOURNAL, "notifications refusées par le membre : rien ne sera affiché")
            return
        }
        // The channel can be null here, and the log then reads "canal absent" instead of a
        // boolean.
        val canal = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotificationChannel(CANAL)
        Log.i(
            JOURNAL,
            "notification posée · conversation=$idConversation · raccourci=$raccourci · " +
                "bullesAutorisées=${canal?.canBubble() ?: "canal absent"}",
        )
        // The same conversation always gets the same id, so each new message replaces the previous
        // notification with the rebuilt thread.
        service.notify(idConversation.hashCode(), notification)
    }

    private fun publierRaccourci(
        id: String,
        idConversation: String,
        nom: String,
        photo: IconCompat,
        expediteur: Person,
    ) {
        val accueil = Intent(this, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("bridevia://conversation/$idConversation"))

        val raccourci = ShortcutInfoCompat.Builder(this, id)
            .setShortLabel(nom)
            .setLongLabel(nom)
            .setIcon(photo)
            .setIntent(accueil)
            .setPerson(expediteur)
            .setLocusId(androidx.core.content.LocusIdCompat(id))
            .setLongLived(true)
            .build()

        ShortcutManagerCompat.pushDynamicShortcut(this, raccourci)
    }

    /** Son et vibration portés par le canal. */
    private fun creerCanal() = creerCanalInterne(this)

    /** Même définition que le service, aussi appelée hors service par assurerCanal. */
    private fun creerCanalInterne(contexte: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val service = contexte.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // L'ancien canal est supprimé : Android ne modifie pas un canal
        // existant.
        service.deleteNotificationChannel("bridevia_discussions")

        // An existing channel is left as is, so changes below only reach installs that don't have
        // CANAL yet.
        if (service.getNotificationChannel(CANAL) != null) return

        val canal = NotificationChannel(
            CANAL,
            "Messages",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Quand quelqu'un vous écrit. Ce canal autorise les bulles."
            enableVibration(true)
            // setAllowBubbles only exists from Android 10.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setAllowBubbles(true)
            }
            // Le son de Koinônia pour un message reçu.
            val attributs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            setSound(
                Uri.parse("android.resource://${contexte.packageName}/${R.raw.bridevia_recu}"),
                attributs,
            )
        }
        service.createNotificationChannel(canal)
    }

    /**
     * Photo de la personne : un carré centré, puis le masque Android
     * (adaptive icon) qu'applique le système lui-même.
     */
    private fun telechargerIcone(source: String?): IconCompat? {
        if (source.isNullOrBlank()) return null
        return try {
            val bitmap = when {
                // Everything after the first comma is decoded as Base64. A payload that fails to
                // decode makes Base64.decode throw, which gives null.
                source.startsWith("data:") -> {
                    val octets = Base64.decode(source.substringAfter(","), Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(octets, 0, octets.size)
                }
                // This prefix also matches https. Each timeout is 4 s, and the download runs
                // before the notification is built, so a slow photo delays it.
                source.startsWith("http") -> {
                    val connexion = URL(source).openConnection().apply {
                        connectTimeout = 4000
                        readTimeout = 4000
                    }
                    connexion.inputStream.use { BitmapFactory.decodeStream(it) }
                }
                else -> null
            }
            // A null bitmap or any exception ends in null, and the caller then uses the launcher
            // icon.
            bitmap?.let { IconCompat.createWithAdaptiveBitmap(carre(it)) }
        } catch (e: Exception) {
            null
        }
    }

    private fun carre(image: Bitmap): Bitmap {
        // For a 300×200 image, cote = 200, x = 50 and y = 0, which keeps the middle 200×200.
        val cote = minOf(image.width, image.height)
        // An image that is already square is returned as the same instance.
        if (cote == image.width && cote == image.height) return image
        val x = (image.width - cote) / 2
        val y = (image.height - cote) / 2
        return Bitmap.createBitmap(image, x, y, cote, cote)
    }

    /**
     * Les messages de cette personne, les plus anciens d'abord, plafonnés à
     * MAX_FIL.
     */
    private fun memoireDuFil(
        idConversation: String,
        nom: String,
        apercu: String,
        recu: Long,
    ): List<Pair<String, Long>> {
        val preferences = getSharedPreferences("bridevia_fils", Context.MODE_PRIVATE)
        // A stored value that is not a JSON array restarts the thread empty instead of failing.
        val existants = try {
            JSONArray(preferences.getString(idConversation, "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        existants.put(JSONObject().put("t", apercu).put("q", recu))
        // With MAX_FIL = 6, the seventh message pushes out the oldest one.
        while (existants.length() > MAX_FIL) existants.remove(0)

        // apply() writes asynchronously. The list returned below comes from memory, not from the
        // stored copy.
        preferences.edit().putString(idConversation, existants.toString()).apply()

        // Entries that are not objects are skipped. A missing "t" gives "" and a missing "q" gives
        // 0.
        return (0 until existants.length()).mapNotNull { i ->
            val o = existants.optJSONObject(i) ?: return@mapNotNull null
            o.optString("t") to o.optLong("q")
        }
    }

    companion object {
        // Nouvel identifiant : un canal existant ne se modifie pas, l'ancien
        // est donc remplacé par celui-ci.
        const val CANAL = "bridevia_messages_v2"
        const val MAX_FIL = 6
        const val JOURNAL = "BrideviaBulles"

        @JvmStatic
        fun assurerCanal(contexte: Context) {
            // A bare instance is created only to reach creerCanalInterne, which uses the given
            // context and never the instance's own.
            ServiceBulles().creerCanalInterne(contexte)
        }

        /**
         * Vrai si les bulles sont permises à la fois globalement et sur le
         * canal des messages.
         */
        @JvmStatic
        fun bullesAutorisees(contexte: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
            val service = contexte.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // From Android 12, only BUBBLE_PREFERENCE_NONE counts as refused: "all" and "selected"
            // both pass. bubblePreference doesn't exist on Android 11, which only answers
            // areBubblesAllowed, the system's yes or no for this app.
            val globales = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                service.bubblePreference != NotificationManager.BUBBLE_PREFERENCE_NONE
            } else {
                service.areBubblesAllowed()
            }
            val canal = service.getNotificationChannel(CANAL)?.canBubble() ?: false
            return globales && canal
        }
    }
}
