/*
 * Stand-in for the phone's Wi-Fi network (kept in stubs/), for the start and the tests: a computer on
 * the LAN, such as a desktop whose pair page is at http://192.168.1.20:<port>, is the stand-in server
 * on this machine. [start] puts an HTTP proxy on localhost and names it in http.proxyHost and
 * http.proxyPort, which the app's HTTP clients follow for plain-http addresses other than localhost;
 * the proxy hands each request to the stand-in at [to], with its path, query, headers and body.
 */
package wikphone

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** The phone's LAN, whose computers are the stand-in at [to]. */
class Lan(private val to: String) {
    private val proxy = MockWebServer()

    fun start(): Lan {
        val client = OkHttpClient()
        proxy.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val asked = request.requestLine.split(' ')[1].toHttpUrl()
                val url = to.toHttpUrl().newBuilder().encodedPath(asked.encodedPath).encodedQuery(asked.encodedQuery).build()
                val body = if (request.method == "GET") null else request.body.readByteArray().toRequestBody()
                client.newCall(Request.Builder().url(url).headers(request.headers).method(request.method!!, body).build()).execute()
                    .use { return MockResponse().setResponseCode(it.code).setBody(it.body!!.string()) }
            }
        }
        proxy.start()
        System.setProperty("http.proxyHost", "localhost")
        System.setProperty("http.proxyPort", proxy.port.toString())
        return this
    }

    fun stop() {
        listOf("http.proxyHost", "http.proxyPort").forEach { System.clearProperty(it) }
        proxy.shutdown()
    }
}
