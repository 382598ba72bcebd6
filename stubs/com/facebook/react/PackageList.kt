// Stand-in for React Native's generated PackageList: no other native library is linked into this
// app, so the autolinked list starts empty.
package com.facebook.react

import android.app.Application

class PackageList(application: Application) {
    val packages: MutableList<ReactPackage>
        get() = ArrayList()
}
