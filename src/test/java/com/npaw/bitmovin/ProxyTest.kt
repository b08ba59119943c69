/*
 * Checks the local proxy end to end: an OkHttp client fetches through the proxy from a
 * MockWebServer origin. Status, headers and body must come back as the origin sent them, or as 502
 * when no origin answers. JUnit builds a new instance per test, so each test gets its own origin,
 * which is shut down after it.
 */
package com.npaw.bitmovin

import com.npaw.balancer.Balancer
import com.npaw.balancer.NPAWBalancer
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ProxyTest {
    private val origin = MockWebServer().apply { start() }
    private val client = OkHttpClient()

    init {
        // Only building the balancer matters here; the object is not kept.
        NPAWBalancer(Balancer(OkHttpClient()))
    }

    @After
    fun stopOrigin() = origin.shutdown()

    private fun get(url: String) = client.newCall(Request.Builder().url(url).build()).execute()

    private fun getThroughProxy(path: String) =
        get(runBlocking { origin.url(path).redirectToProxy(proxy) }.toString())

    @Test
    fun originsAnswerComesBackWithItsStatusHeadersAndBody() {
        origin.enqueue(MockResponse().setResponseCode(203).setHeader("X-Origin", "yes").setHeader("Content-Type", "text/plain").setBody("fixed body"))
        getThroughProxy("/media/a.m3u8?x=1&y=2").use {
            assertEquals(203, it.code)
            assertEquals(listOf("yes"), it.headers("X-Origin"))
            // Content-Length is 10, the length of fixed body.
            assertEquals(listOf("10"), it.headers("Content-Length"))
            assertEquals(listOf("text/plain"), it.headers("Content-Type"))
            assertEquals("fixed body", it.body!!.string())
        }
        val received = origin.takeRequest()
        // Path and query reach the origin intact, and the Host header names the origin, not the
        // proxy.
        assertEquals("/media/a.m3u8?x=1&y=2", received.path)
        assertEquals("${origin.hostName}:${origin.port}", received.getHeader("Host"))
    }

    @Test
    fun chunkedOriginAnswerIsServed() {
        origin.enqueue(MockResponse().setChunkedBody("a body sent in chunks", 4))
        getThroughProxy("/chunked").use {
            assertEquals(200, it.code)
            // The 4-byte chunks are joined back into the whole body, and Transfer-Encoding appears
            // only once.
            assertEquals(1, it.headers("Transfer-Encoding").size)
            assertEquals("a body sent in chunks", it.body!!.string())
        }
    }

    @Test
    fun badGatewayWhenNoOriginAnswers() {
        val closedPort = origin.port
        // Shutting the origin down leaves its port closed, so the proxy has nothing to forward to.
        origin.shutdown()
        getThroughProxy("/gone").use { assertEquals(502, it.code) }

        // Starts a second proxy on a port the OS picks, whose lambda gives null in place of a
        // balancer. It too answers 502, both for a closed origin and for a path that has the
        // scheme but no host or port.
        val withoutBalancer = embeddedServer(CIO, port = 0, host = "127.0.0.1") { proxy { null } }.start()
        try {
            val port = runBlocking { withoutBalancer.resolvedConnectors().first().port }
            get("http://127.0.0.1:$port/http/127.0.0.1/$closedPort/a").use { assertEquals(502, it.code) }
            get("http://127.0.0.1:$port/http").use { assertEquals(502, it.code) }
        } finally {
            withoutBalancer.stop(0, 1_000)
        }
    }
}
