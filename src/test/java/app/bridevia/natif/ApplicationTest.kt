/*
 * Robolectric tests that start MainApplication and its activities and check what the app wires up
 * at launch: lifecycle events forwarded to Expo listeners, a single reused ReactHost,
 * MainActivity's theme and component, the registered ModuleBulle, packaged resources, back-press
 * handling per SDK and ActiviteBulle's tracking of the live bubble. All tests share the
 * application that Robolectric built. The helper composant reads the text the host's surface shows
 * for a running component. demarrage adds a listener to a static list and removes it in finally,
 * so the listener does not outlive that test.
 */
package app.bridevia.natif

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.widget.TextView
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.core.interfaces.ApplicationLifecycleListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {
    /**
     * The cast fails unless the manifest names MainApplication as the application class.
     */
    private val app = RuntimeEnvironment.getApplication() as MainApplication

    /**
     * The surface's text has the form "name (key=value, ...)" with keys sorted, so a component
     * with no launch options reads "main ()".
     */
    private fun composant(activite: Activity) =
        (activite.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()

    @Test
    fun demarrage() {
        // releaseLevel is lateinit, so this read throws unless startup set it before the explicit
        // onCreate below.
        assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
        val recus = mutableListOf<Any>()
        val ecoute = object : ApplicationLifecycleListener {
            override fun onCreate(application: Application) { recus += application }
            override fun onConfigurationChanged(newConfig: Configuration) { recus += newConfig }
        }
        ApplicationLifecycleDispatcher.listeners += ecoute
        try {
            app.onCreate()
            val configuration = Configuration()
            app.onConfigurationChanged(configuration)
            // List equality checks both that each event reached the listener exactly once and that
            // onCreate came before the configuration change.
            assertEquals(listOf(app, configuration), recus)
        } finally {
            ApplicationLifecycleDispatcher.listeners -= ecoute
        }

        val host = app.reactHost
        // The host must be built once and reused; a second instance would not hold the modules JS
        // already reached.
        assertSame(host, app.reactHost)
        val activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.style.AppTheme, shadowOf(activite).callGetThemeResId())
        assertEquals("main ()", composant(activite))
        // The host has a context only after start(); creating the activity's surface started it,
        // so the module is found by its name.
        assertTrue(host.currentReactContext!!.getNativeModule("ModuleBulle") is ModuleBulle)
    }

    @Test
    fun ressources() {
        val noms = mapOf(
            R.style.AppTheme to "style/AppTheme",
            R.mipmap.ic_launcher to "mipmap/ic_launcher",
            R.drawable.ic_bulle_bridevia to "drawable/ic_bulle_bridevia",
            R.raw.bridevia_recu to "raw/bridevia_recu",
            R.string.app_name to "string/app_name",
        )
        // getResourceName gives "package:type/entry", so each id must resolve under
        // app.bridevia.natif with that type and name.
        for ((id, nom) in noms) assertEquals("app.bridevia.natif:$nom", app.resources.getResourceName(id))
        assertTrue(app.getDrawable(R.mipmap.ic_launcher)!!.intrinsicWidth > 0)
        assertTrue(app.getDrawable(R.drawable.ic_bulle_bridevia)!!.intrinsicWidth > 0)
        assertTrue(app.resources.openRawResource(R.raw.bridevia_recu).use { it.readBytes() }.isNotEmpty())
    }

    @Test
    fun retour() {
        // Returns (task moved to back, activity finishing) after one back press on the given SDK.
        fun retour(sdk: Int, racine: Boolean) = sousSdk(sdk) {
            val activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(activite).setIsTaskRoot(racine)
            activite.onBackPressed()
            shadowOf(activite).isTaskMovedToBack to activite.isFinishing
        }
        // On Android 11 a root activity is moved to back instead of finishing, while a non-root
        // one and, on Android 12, a root one both finish.
        assertEquals(true to false, retour(Build.VERSION_CODES.R, racine = true))
        assertEquals(false to true, retour(Build.VERSION_CODES.R, racine = false))
        assertEquals(false to true, retour(Build.VERSION_CODES.S, racine = true))
    }

    @Test
    fun bulle() {
        // Both extras become props of the bubble component, which the surface shows sorted by key.
        val avec = Intent(app, ActiviteBulle::class.java).putExtra("convoId", "c1").putExtra("nom", "Ana")
        val ancienne = Robolectric.buildActivity(ActiviteBulle::class.java, avec).setup()
        assertEquals("bulle (convoId=c1, nom=Ana)", composant(ancienne.get()))
        assertSame(ancienne.get(), ActiviteBulle.courante)

        val recente = Robolectric.buildActivity(ActiviteBulle::class.java).setup()
        // Without extras both props come through as empty strings.
        assertEquals("bulle (convoId=, nom=)", composant(recente.get()))
        ancienne.pause().stop().destroy()
        // Destroying the older bubble leaves courante on the newer one, and only destroying that
        // one clears it to null.
        assertSame(recente.get(), ActiviteBulle.courante)
        recente.pause().stop().destroy()
        assertNull(ActiviteBulle.courante)
    }
}
