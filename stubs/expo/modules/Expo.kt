// Stand-in for Expo's application and activity glue (Expo's Android classes are built on React
// Native's native runtime, which cannot run on a JVM).
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.core.interfaces.ApplicationLifecycleListener

object ExpoReactHostFactory {
    fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
        ReactHost(context, packageList)
}

/** Forwards the application's lifecycle to Expo modules' listeners. */
object ApplicationLifecycleDispatcher {
    val listeners = mutableListOf<ApplicationLifecycleListener>()

    fun onApplicationCreate(application: Application) =
        listeners.forEach { it.onCreate(application) }

    fun onConfigurationChanged(application: Application, newConfig: Configuration) =
        listeners.forEach { it.onConfigurationChanged(newConfig) }
}

/** Hands the activity's creation on to the delegate that it wraps. */
class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}
