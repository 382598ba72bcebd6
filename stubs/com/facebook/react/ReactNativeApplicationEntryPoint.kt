// Stand-in for React Native's entry point: there are no native libraries to load, so it only
// marks React Native as loaded, which ReactHost requires before it runs anything.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
    internal var loaded = false

    fun loadReactNative(context: Context) {
        loaded = true
    }
}
