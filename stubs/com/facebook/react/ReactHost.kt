// Stand-in for React Native's ReactHost, with no JS engine and no renderer: on its first start it
// creates the ReactApplicationContext and the native modules of every package, which JS reaches
// by name; a component that it runs is shown as a plain view naming it and its props.
package com.facebook.react

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
    var currentReactContext: ReactApplicationContext? = null
        private set

    fun start() {
        check(ReactNativeApplicationEntryPoint.loaded) { "React Native is not loaded" }
        if (currentReactContext != null) return
        val reactContext = ReactApplicationContext(context)
        for (paquet in packages) {
            for (module in paquet.createNativeModules(reactContext)) {
                reactContext.modules[module.getName()] = module
            }
        }
        currentReactContext = reactContext
    }

    fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): View {
        start()
        val props = initialProps?.keySet()?.sorted()?.joinToString { "$it=${initialProps.get(it)}" }.orEmpty()
        Log.i("ReactHost", "runs $moduleName ($props)")
        return TextView(context).apply { text = "$moduleName ($props)" }
    }
}
