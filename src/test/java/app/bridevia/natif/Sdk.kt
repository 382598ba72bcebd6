package app.bridevia.natif

import android.os.Build
import org.robolectric.util.ReflectionHelpers

/** Runs [bloc] as on Android [sdk], then puts the real SDK_INT back. */
fun <T> sousSdk(sdk: Int, bloc: () -> T): T {
    val reel = Build.VERSION.SDK_INT
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    try {
        return bloc()
    } finally {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", reel)
    }
}
