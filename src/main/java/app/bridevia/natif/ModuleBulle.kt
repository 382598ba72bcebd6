package app.bridevia.natif

import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Pont vers les bulles flottantes, appelé depuis le JS via `NativeModules.ModuleBulle`.
 */
class ModuleBulle(private val contexte: ReactApplicationContext) :
    ReactContextBaseJavaModule(contexte) {

    override fun getName(): String = "ModuleBulle"

    /** Replie la bulle courante en la passant en arrière-plan. */
    @ReactMethod
    fun reduire() {
        // Does nothing when no bubble is current, either because none has been resumed yet or
        // because the last one was destroyed.
        ActiviteBulle.courante?.moveTaskToBack(true)
    }

    /** Indique si les bulles sont autorisées par le système. */
    @ReactMethod
    fun bullesAutorisees(promesse: Promise) {
        promesse.resolve(ServiceBulles.bullesAutorisees(contexte))
    }

    /**
     * Ouvre les réglages du canal de notifications des bulles, avec repli sur la page générale
     * des notifications de l'app si ce réglage est introuvable.
     */
    @ReactMethod
    fun ouvrirReglagesBulles(promesse: Promise) {
        try {
            // The channel is created first so that its settings page exists when opened.
            ServiceBulles.assurerCanal(contexte)

            // NEW_TASK is needed because these intents are started from the application context,
            // not from an activity.
            val canal = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, contexte.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, ServiceBulles.CANAL)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            val global = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, contexte.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // Falls back to the app-wide notification page when no activity can handle the channel
            // settings intent.
            val cible = if (canal.resolveActivity(contexte.packageManager) != null) canal else global
            contexte.startActivity(cible)
            promesse.resolve(true)
        } catch (e: Exception) {
            // Any failure rejects with the code "reglages" instead of throwing into the bridge.
            promesse.reject("reglages", e.message, e)
        }
    }
}
