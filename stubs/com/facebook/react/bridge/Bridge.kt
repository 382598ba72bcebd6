// Stand-in for React Native's bridge types that the native modules use; the JS side that calls
// them is not part of this repository.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String?, message: String?, throwable: Throwable?)
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/** The application's context, holding the native modules by name. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    internal val modules = HashMap<String, NativeModule>()

    fun getNativeModule(moduleName: String): NativeModule? = modules[moduleName]
}
