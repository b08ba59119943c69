/*
 * Checks the adapter built from a PlayerView, which talks to the player's web UI in the WebView
 * child through an injected script and a JavaScript interface that Robolectric's shadow exposes.
 * The interface is already registered when the adapter is built, since webUi is read right after.
 */
package com.npaw.bitmovin

import android.webkit.WebView
import com.bitmovin.player.PlayerView
import com.bitmovin.player.api.Player
import com.bitmovin.player.api.event.PlayerEvent
import com.npaw.analytics.video.VideoAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebUiTest {
    private val player = Player()
    private val playerView = PlayerView(RuntimeEnvironment.getApplication(), player)
    private val webView = playerView.getChildAt(0) as WebView
    private val adapter = BitmovinAdapter(playerView)
    private val video = VideoAdapter(adapter)
    private val webUi = shadowOf(webView).getJavascriptInterface("npawBitmovinAdapterInterface") as BitmovinAdapter.BitmovinWebUIInterface

    @Test
    fun seekBarDragFromThePageIsOneSeekWithoutPauses() {
        player.raise(PlayerEvent.Ready())
        // The first Ready injects the listener script. After another page loads, a second Ready
        // injects nothing more.
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("addEventListener('mousedown'"))
        webView.loadUrl("about:blank")
        player.raise(PlayerEvent.Ready())
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)

        player.raise(PlayerEvent.Play())
        // The page's scrub calls wrap the pause and the first Seeked, so only one seek pair is
        // recorded.
        webUi.onScrub()
        player.raise(PlayerEvent.Paused())
        player.raise(PlayerEvent.Seeked())
        webUi.onScrubbed()
        player.raise(PlayerEvent.Seeked())
        assertEquals(listOf("start", "seekBegin", "seekEnd"), video.events.map { it.name })

        adapter.unregisterListeners()
        // Unregistering removes the page listeners with a script and drops the interface.
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("removeEventListener('mousedown'"))
        assertNull(shadowOf(webView).getJavascriptInterface("npawBitmovinAdapterInterface"))
    }

    @Test
    fun nothingIsRemovedWhenReadyNeverCame() {
        // Without a Ready no script was injected, so no removal script is loaded. The interface
        // registered at construction is still dropped.
        adapter.unregisterListeners()
        assertNull(shadowOf(webView).lastLoadedUrl)
        assertNull(shadowOf(webView).getJavascriptInterface("npawBitmovinAdapterInterface"))
    }
}
