/*
 * The program's start on this machine. Wik is an Android app and Robolectric is its host here: this
 * starts the stub server (stubs/wik-server) and points the hubs at it, asks the package manager for
 * the manifest's MAIN/LAUNCHER activity, brings it to resumed, taps the texts that the wik.taps
 * setting names in turn as a user would, prints the texts on the screen in front and writes a
 * screenshot to target/start.png. README.md gives the command; it is not one of the tests.
 */
package xyz.elmetor.wik

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WikStart {

    companion object {
        // Started before the application, so that the hubs read its address.
        private val stub = wikstub.WikStub().start().also { System.setProperty("wik.hub", it.url) }
    }

    @Test
    fun start() {
        println("stub server: ${stub.url}")
        val app = RuntimeEnvironment.getApplication()
        // The phone is on Wi-Fi, so the stand-in server on this machine counts as reachable at home.
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        org.robolectric.Shadows.shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        val cls = Class.forName(launcher.name).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(cls, main.setClassName(app, launcher.name)).setup().get()
        ShadowLooper.idleMainLooper()
        // The launcher may hand over to another screen (the first run's onboarding) at once.
        var shown = next(activity) ?: activity
        ShadowLooper.idleMainLooper()
        // -Dwik.taps="A|B": each text is tapped in turn on the screen in front, its open dialog first.
        for (text in System.getProperty("wik.taps").orEmpty().split('|').filter { it.isNotBlank() }) {
            val end = System.currentTimeMillis() + 20_000
            var target: View? = null
            while (target == null) {
                ShadowLooper.idleMainLooper()
                next(shown)?.let { shown = it }
                val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
                target = listOfNotNull(dialog, shown.window.decorView).firstNotNullOfOrNull { tappable(it, text) }
                check(target != null || System.currentTimeMillis() < end) { "no \"$text\" on ${shown.javaClass.simpleName}" }
                if (target == null) Thread.sleep(25)
            }
            println("tap: $text")
            target.performClick()
        }
        val settle = System.currentTimeMillis() + 2_000
        while (System.currentTimeMillis() < settle) {
            ShadowLooper.idleMainLooper()
            next(shown)?.let { shown = it }
            Thread.sleep(25)
        }
        val root = shown.window.decorView
        println("screen: ${shown.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2280)
        val shot = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val png = File("target/start.png")
        FileOutputStream(png).use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }

    // The screen of this app that [from] started, brought to resumed, or null.
    private fun next(from: android.app.Activity): android.app.Activity? =
        org.robolectric.Shadows.shadowOf(from).nextStartedActivity?.takeIf { it.component != null }?.let {
            Robolectric.buildActivity(Class.forName(it.component!!.className).asSubclass(android.app.Activity::class.java), it)
                .setup().get()
        }

    // The clickable view nearest to a shown text view that reads [text], or null.
    private fun tappable(v: View, text: String): View? = when {
        !v.isShown -> null
        v is TextView && v.text?.toString() == text ->
            generateSequence(v as View) { it.parent as? View }.firstOrNull { it.isClickable }
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { tappable(v.getChildAt(it), text) }
        else -> null
    }

    // The texts of the visible text views, in layout order.
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
