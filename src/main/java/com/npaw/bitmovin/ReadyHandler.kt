/*
 * Called with the player's Ready event, it registers the web UI's event handlers on the given
 * WebView.
 */
package com.npaw.bitmovin

import android.webkit.WebView

import com.bitmovin.player.api.event.PlayerEvent

internal class ReadyHandler(
    private val webUi: BitmovinAdapter.BitmovinWebUIInterface,
    private val webView: WebView
) : (PlayerEvent.Ready) -> Unit {

    override fun invoke(event: PlayerEvent.Ready) {
        webUi.registerEventHandlers(webView)
    }
}
