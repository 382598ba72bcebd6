/*
 * Registers ModuleBulle with React Native. Each createNativeModules call wraps the given context
 * in one new module, and the package exposes no view managers.
 */
package app.bridevia.natif

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Paquet natif ajoutant le module des bulles. */
class PaquetBulle : ReactPackage {
    override fun createNativeModules(contexte: ReactApplicationContext): List<NativeModule> =
        listOf(ModuleBulle(contexte))

    override fun createViewManagers(contexte: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
