// Stand-in for React Native's ReactActivityDelegate: runs the activity's component on the
// application's ReactHost, with getLaunchOptions() as its props, and shows it in the activity.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivityDelegate(
    private val activity: Activity,
    private val mainComponentName: String?,
) {
    protected open fun getLaunchOptions(): Bundle? = null

    open fun onCreate(savedInstanceState: Bundle?) {
        val host = (activity.application as ReactApplication).reactHost
        activity.setContentView(host.createSurface(activity, mainComponentName!!, getLaunchOptions()))
    }
}
