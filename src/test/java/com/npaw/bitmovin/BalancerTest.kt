/*
 * Checks how the balancer's network config rewrites player request URLs onto the local proxy, and
 * how it combines with a NetworkConfig the app already has. Each check goes through redirect,
 * which runs the request callback, waits on the returned future and reads back the URL.
 */
package com.npaw.bitmovin

import com.bitmovin.player.api.network.HttpRequest
import com.bitmovin.player.api.network.HttpRequestType
import com.bitmovin.player.api.network.NetworkConfig
import com.bitmovin.player.api.network.PreprocessHttpRequestCallback
import com.bitmovin.player.api.network.PreprocessHttpResponseCallback
import com.npaw.balancer.Balancer
import com.npaw.balancer.NPAWBalancer
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class BalancerTest {
    private val balancer = NPAWBalancer(Balancer(OkHttpClient()))
    /**
     * The proxy's port is only known at run time, so the expected URLs are built from it.
     * resolvedConnectors is a suspend call, hence runBlocking.
     */
    private val proxyPort = runBlocking { proxy.resolvedConnectors().first().port }

    private fun NetworkConfig.redirect(url: String) =
        preprocessHttpRequestCallback!!.preprocessHttpRequest(HttpRequestType.MANIFEST, HttpRequest(url))!!.get().url

    @Test
    fun requestUrlsAreRewrittenToTheLocalProxy() {
        val config = balancer.networkConfig
        // The proxied form is the proxy address followed by scheme, host, port and the original
        // path with its query. An https URL with no port gets 443, a URL already on the proxy is
        // left as is, and a string that is not a URL passes unchanged.
        val onProxy = "http://127.0.0.1:$proxyPort/http/127.0.0.1/8080/a/b.m3u8?x=1"
        assertEquals(onProxy, config.redirect("http://127.0.0.1:8080/a/b.m3u8?x=1"))
        assertEquals("http://127.0.0.1:$proxyPort/https/cdn.example/443/v.mp4", config.redirect("https://cdn.example/v.mp4"))
        assertEquals(onProxy, config.redirect(onProxy))
        assertEquals("not a url", config.redirect("not a url"))
    }

    @Test
    fun withBalancerRunsTheAppsCallbackFirstAndKeepsItsResponseCallback() {
        val responseCallback = object : PreprocessHttpResponseCallback {}
        val appConfig = NetworkConfig(PreprocessHttpRequestCallback { _, request ->
            request.url += "?token=1"
            CompletableFuture.completedFuture(request)
        }, responseCallback)

        // The app's callback runs before the rewrite, so its ?token=1 ends up on the proxied URL.
        // Its response callback is passed through as the same object. A config with no callbacks
        // still gets the rewrite, with port 80 and path / filled in.
        val config = appConfig.withBalancer(balancer)
        assertEquals("http://127.0.0.1:$proxyPort/https/cdn.example/443/v.mp4?token=1", config.redirect("https://cdn.example/v.mp4"))
        assertSame(responseCallback, config.preprocessHttpResponseCallback)
        assertEquals("http://127.0.0.1:$proxyPort/http/cdn.example/80/", NetworkConfig().withBalancer(balancer).redirect("http://cdn.example/"))
    }
}
