/*
 * The program's start on this machine. Wik is an Android app and Robolectric is its host here: this
 * starts the stub server (stubs/wik-server) and points the hubs at it, gives the phone its wallet
 * app, passkey provider and code scanner (stubs/phone), asks the package manager for the manifest's
 * MAIN/LAUNCHER activity, brings it to resumed, taps (or types into) what the wik.taps setting names
 * in turn as a user would, going back to the screen below when one finishes, prints the texts on the
 * screen in front and the last toast, and writes a screenshot to target/start.png. When wik.qr (the
 * text in front of the camera) is a desktop pair link, the stand-in is that computer: its browser
 * opens the pair, shows the code, and the phone's LAN reaches it. README.md gives the command; it is
 * not one of the tests.
 */
package xyz.elmetor.wik

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import wikphone.CodeScanner
import wikphone.Lan
import wikphone.TestPasskeys
import wikphone.WalletApp

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The phone's passkey provider and code scanner (stubs/phone), as the tests install them.
@Config(shadows = [TestPasskeys.Shadow::class, CodeScanner.Modules::class, CodeScanner.Scanning::class])
class WikStart {

    companion object {
        /** The desktop pair link that wik.qr puts in front of the phone's camera, when it is one. */
        private val pairLink = System.getProperty("wik.qr")?.toHttpUrlOrNull()?.takeIf { it.encodedPath == "/pair.html" && it.fragment != null }
        /** The computer's browser that shows the pair link. */
        private const val BROWSER = "Firefox on Linux"
        // Started before the application, so that the hubs read its address; the computer a pair
        // link names is the stand-in, at the link's port.
        private val stub = wikstub.WikStub().start(pairLink?.port ?: 0).also { System.setProperty("wik.hub", it.url) }
    }

    /** The screens under the one in front, each with the request code it started the one above with. */
    private val below = ArrayList<Pair<android.app.Activity, Int>>()

    @Test
    fun start() {
        println("stub server: ${stub.url}")
        val app = RuntimeEnvironment.getApplication()
        // The phone is on Wi-Fi, so the stand-in server on this machine counts as reachable at home.
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        org.robolectric.Shadows.shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The phone has a wallet app (stubs/phone), which the wallet stand-in answers for.
        WalletApp.install(app)
        // The computer whose pair page shows that link: its browser opens the pair on the stand-in,
        // which the phone's LAN reaches at the link's address (stubs/phone).
        val code = pairLink?.let { link ->
            Lan(stub.url).start()
            val id = stub.pairing.pair(BROWSER, link.fragment)
            synchronized(stub.lock) { stub.pairing.pairs[id]!!.code }.also { println("computer: $BROWSER shows $link and the code $it") }
        }.orEmpty()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        val cls = Class.forName(launcher.name).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(cls, main.setClassName(app, launcher.name)).setup().get()
        ShadowLooper.idleMainLooper()
        // The launcher may hand over to another screen (the first run's onboarding) at once.
        var shown = front(activity)
        ShadowLooper.idleMainLooper()
        // -Dwik.taps="A|B": each text is tapped in turn on the screen in front, its open dialog first;
        // "=text" types the text into its first text field instead ({code}: the code the computer shows).
        for (text in System.getProperty("wik.taps").orEmpty().split('|').filter { it.isNotBlank() }) {
            val typed = text.startsWith("=")
            val end = System.currentTimeMillis() + 20_000
            var target: View? = null
            while (target == null) {
                ShadowLooper.idleMainLooper()
                shown = front(shown)
                val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
                target = listOfNotNull(dialog, shown.window.decorView).firstNotNullOfOrNull { if (typed) field(it) else tappable(it, text) }
                check(target != null || System.currentTimeMillis() < end) { "no \"$text\" on ${shown.javaClass.simpleName}" }
                if (target == null) Thread.sleep(25)
            }
            if (typed) {
                println("type: ${text.drop(1)}")
                (target as EditText).setText(text.drop(1).replace("{code}", code))
            } else {
                println("tap: $text")
                target.performClick()
            }
        }
        val settle = System.currentTimeMillis() + 2_000
        while (System.currentTimeMillis() < settle) {
            ShadowLooper.idleMainLooper()
            shown = front(shown)
            Thread.sleep(25)
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        pairLink?.let { link ->
            val wallet = synchronized(stub.lock) { stub.pairing.pairs[link.fragment]?.wallet.orEmpty() }
            println("computer: $BROWSER " + if (wallet.isEmpty()) "is not signed in" else "is signed in as $wallet")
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

    // The screen in front after [shown]: the screen of this app it started, brought to resumed; once
    // it has finished, the one under it, given its result when it asked for one.
    private fun front(shown: android.app.Activity): android.app.Activity {
        org.robolectric.Shadows.shadowOf(shown).nextStartedActivityForResult?.takeIf { it.intent.component != null }?.let {
            below.add(shown to it.requestCode)
            return Robolectric.buildActivity(Class.forName(it.intent.component!!.className).asSubclass(android.app.Activity::class.java), it.intent)
                .setup().get()
        }
        if (!shown.isFinishing) return shown
        val (back, asked) = below.removeLastOrNull() ?: return shown
        val done = org.robolectric.Shadows.shadowOf(shown)
        if (asked >= 0) org.robolectric.Shadows.shadowOf(back).receiveResult(shown.intent, done.resultCode, done.resultIntent)
        return if (back.isFinishing) front(back) else back
    }

    // The first shown text field under [v], or null.
    private fun field(v: View): EditText? = when {
        !v.isShown -> null
        v is EditText -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { field(v.getChildAt(it)) }
        else -> null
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
