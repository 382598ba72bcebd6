/*
 * Robolectric tests of ModuleBulle's methods: moving the bubble's task back, reporting whether
 * bubbles are allowed, and opening the notification settings. The module is fetched by name from
 * the started host's context. Promesse records the resolved value and the rejection code so each
 * test reads the outcome right after the call, which holds only if the module settles the promise
 * before returning. bullesAutorisees swaps NotificationManager's static binder for a proxy and
 * puts null back in finally so later calls bind again.
 */
package app.bridevia.natif

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Calls ModuleBulle as JS does, through the module that the app's host created. */
@RunWith(RobolectricTestRunner::class)
class ModuleBulleTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * start() must come first, as currentReactContext stays null until the host starts; start()
     * returns early if it already ran.
     */
    private val module = app.reactHost.run {
        start()
        currentReactContext!!.getNativeModule("ModuleBulle") as ModuleBulle
    }

    /**
     * Only the last call is kept, and a reject leaves valeur as it was.
     */
    private class Promesse : Promise {
        var valeur: Any? = null
        var code: String? = null
        override fun resolve(value: Any?) { valeur = value }
        override fun reject(code: String?, message: String?, throwable: Throwable?) { this.code = code }
    }

    @Test
    fun reduire() {
        val bulle = Robolectric.buildActivity(ActiviteBulle::class.java).setup()
        // While a bubble activity is alive, reduire moves its task to back.
        module.reduire()
        assertTrue(shadowOf(bulle.get()).isTaskMovedToBack)
        bulle.pause().stop().destroy()
        // Called again once no bubble is alive; the test only needs this not to throw.
        module.reduire()
    }

    @Test
    fun bullesAutorisees() {
        fun autorisees() = Promesse().also { module.bullesAutorisees(it) }.valeur
        // Robolectric's notification service reads the global preference as none.
        val service = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created first, so the false below comes from the global preference alone.
        ServiceBulles.assurerCanal(app)
        assertEquals(false, autorisees())

        // Each call replaces the previous proxy, which answers only the named method and null for
        // every other one.
        fun repondre(nom: String, valeur: Any) = ReflectionHelpers.setStaticField(
            NotificationManager::class.java,
            "sService",
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Class.forName("android.app.INotificationManager"))) { _, methode, _ ->
                if (methode.name == nom) valeur else null
            },
        )
        try {
            // Android 11 has no bubblePreference and answers through areBubblesAllowed.
            repondre("areBubblesAllowed", true)
            // With SDK_INT at 30 the module goes through areBubblesAllowed.
            assertEquals(true, sousSdk(Build.VERSION_CODES.R) { autorisees() })

            repondre("getBubblePreferenceForPackage", NotificationManager.BUBBLE_PREFERENCE_ALL)
            assertEquals(true, autorisees())
            service.deleteNotificationChannel(ServiceBulles.CANAL)
            // The same ALL preference answers false once the channel is deleted, so the channel is
            // needed too.
            assertEquals(false, autorisees())
        } finally {
            ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", null)
        }
    }

    @Test
    fun ouvrirReglagesBulles() {
        fun ouvrir() = Promesse().also { module.ouvrirReglagesBulles(it) }
        val lanceur = shadowOf(app)

        // With no activity for the channel page, the module still resolves true and opens the
        // app's notification settings, after creating the channel.
        assertEquals(true, ouvrir().valeur)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(ServiceBulles.CANAL))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, lanceur.nextStartedActivity.action)

        val reglages = ComponentName("com.android.settings", "Reglages")
        shadowOf(app.packageManager).addActivityIfNotPresent(reglages)
        // The DEFAULT category lets the implicit intent resolve to this activity, after which the
        // module opens the channel page with CANAL as extra.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            reglages,
            IntentFilter(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply { addCategory("android.intent.category.DEFAULT") },
        )
        assertEquals(true, ouvrir().valeur)
        val canal = lanceur.nextStartedActivity
        assertEquals(ServiceBulles.CANAL, canal.getStringExtra(Settings.EXTRA_CHANNEL_ID))

        shadowOf(app.packageManager).removeActivity(reglages)
        // With the activity removed and checkActivities on, starting an unresolved intent throws,
        // and the module rejects with code "reglages" instead of resolving.
        lanceur.checkActivities(true)
        val refus = ouvrir()
        assertNull(refus.valeur)
        assertEquals("reglages", refus.code)
    }
}
