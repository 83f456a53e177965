package xyz.elmetor.wik

import android.app.AlertDialog
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Account pages of the settings tab: a desktop browser signed in from its pair QR. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub
    /** The phone's LAN: an HTTP proxy that hands a request for any address to the stand-in, Host kept. */
    private val lan = MockWebServer()

    @Before fun startLan() {
        val client = OkHttpClient()
        lan.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val asked = request.requestLine.split(' ')[1].toHttpUrl()
                val to = stub.url.toHttpUrl().newBuilder().encodedPath(asked.encodedPath).encodedQuery(asked.encodedQuery).build()
                val body = if (request.method == "GET") null else request.body.readByteArray().toRequestBody()
                client.newCall(Request.Builder().url(to).headers(request.headers).method(request.method!!, body).build()).execute()
                    .use { return MockResponse().setResponseCode(it.code).setBody(it.body!!.string()) }
            }
        }
        lan.start()
        System.setProperty("http.proxyHost", "localhost")
        System.setProperty("http.proxyPort", lan.port.toString())
    }

    @After fun stopLan() {
        listOf("http.proxyHost", "http.proxyPort").forEach { System.clearProperty(it) }
        lan.shutdown()
    }

    @Test
    fun aScannedLanPairCodeSignsTheDesktopBrowserIn() {
        val home = AppFlow.home(AppFlow.signIn(stub.url)) as CrossroadsActivity
        val id = stub.pairing.pair("Firefox on Linux")
        // The scanner hands its result over as text: the desktop's LAN pair page on the stand-in's port.
        val link = LinkDesktop(home, home.javaClass.getDeclaredMethod("getMAuth").apply { isAccessible = true }.invoke(home) as AuthModule)
        LinkDesktop::class.java.getDeclaredMethod("onScanned", String::class.java, String::class.java).apply { isAccessible = true }
            .invoke(link, "http://192.168.1.20:${stub.url.substringAfterLast(':')}/pair.html#$id", WikPrefs.getWalletAddress(home))
        AppFlow.waitFor("the code question") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        AppFlow.edits(ask.window!!.decorView).first().setText(synchronized(stub.lock) { stub.pairing.pairs[id]!!.code })
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the browser signed in") { synchronized(stub.lock) { stub.pairing.pairs[id]!!.wallet.isNotEmpty() } }
        assertEquals(WikPrefs.getWalletAddress(home), synchronized(stub.lock) { stub.pairing.pairs[id]!!.wallet })
    }
}
