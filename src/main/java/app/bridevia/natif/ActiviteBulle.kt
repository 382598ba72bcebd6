package app.bridevia.natif

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

/**
 * Activité dédiée à la bulle flottante, ciblant le composant d'index "bulle".
 */
class ActiviteBulle : ReactActivity() {

    /**
     * Set on every resume, so the most recently shown bubble is the one other code acts on.
     */
    override fun onResume() {
        super.onResume()
        courante = this
    }

    override fun onDestroy() {
        // Cleared only if it still points at this instance, so a bubble resumed later is not
        // dropped when an older one is destroyed.
        if (courante === this) courante = null
        super.onDestroy()
    }

    override fun getMainComponentName(): String = "bulle"

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        ReactActivityDelegateWrapper(
            this,
            true,
            object : DefaultReactActivityDelegate(
                this,
                mainComponentName,
                DefaultNewArchitectureEntryPoint.fabricEnabled
            ) {
                // Transmet la conversation et le nom reçus par l'intent au composant JS
                override fun getLaunchOptions(): Bundle {
                    val bundle = Bundle()
                    // Missing extras become empty strings, so the JS component always receives
                    // both keys.
                    bundle.putString("convoId", intent?.getStringExtra("convoId") ?: "")
                    bundle.putString("nom", intent?.getStringExtra("nom") ?: "")
                    return bundle
                }
            }
        )

    companion object {
        /** Dernière bulle reprise (null une fois celle-ci détruite). */
        @JvmStatic
        var courante: ActiviteBulle? = null
            private set
    }
}
