/*
 * The program's start on this machine. Wik is an Android app and Robolectric is its host here: this
 * starts the stub server (stubs/wik-server) and points the hubs at it, asks the package manager for
 * the manifest's MAIN/LAUNCHER activity, brings it to resumed, prints the texts on its screen and
 * writes a screenshot to target/start.png. README.md gives the command; it is not one of the tests.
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
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        val cls = Class.forName(launcher.name).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(cls, main.setClassName(app, launcher.name)).setup().get()
        ShadowLooper.idleMainLooper()
        // The launcher may hand over to another screen (the first run's onboarding) at once.
        val shown = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity?.let {
            Robolectric.buildActivity(Class.forName(it.component!!.className).asSubclass(android.app.Activity::class.java), it)
                .setup().get()
        } ?: activity
        ShadowLooper.idleMainLooper()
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

    // The texts of the visible text views, in layout order.
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
