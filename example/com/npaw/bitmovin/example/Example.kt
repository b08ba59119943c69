/*
 * Runs a scripted session in which the host sets player state and raises events, the content and
 * ad adapters turn them into analytics events kept on the VideoAdapter, and those events are
 * printed. Then, only when URLs are given as arguments, each URL is rewritten by the balancer's
 * request callback to its proxy form and fetched. After the fetches, the proxy and the HTTP client
 * are shut down.
 */
package com.npaw.bitmovin.example

import com.bitmovin.player.api.Player
import com.bitmovin.player.api.advertising.Ad
import com.bitmovin.player.api.advertising.AdBreak
import com.bitmovin.player.api.advertising.AdQuartile
import com.bitmovin.player.api.advertising.AdSourceType
import com.bitmovin.player.api.advertising.ima.ImaAdData
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.event.VideoQuality
import com.bitmovin.player.api.network.HttpRequest
import com.bitmovin.player.api.network.HttpRequestType
import com.bitmovin.player.api.source.Source
import com.bitmovin.player.api.source.SourceConfig
import com.npaw.analytics.video.VideoAdapter
import com.npaw.balancer.Balancer
import com.npaw.balancer.NPAWBalancer
import com.npaw.bitmovin.BitmovinAdAdapter
import com.npaw.bitmovin.BitmovinAdapter
import com.npaw.bitmovin.networkConfig
import com.npaw.bitmovin.proxy
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Does the host's part: a player session reported through the adapters, then each URL given on
 * the command line fetched through the local proxy.
 */
fun main(args: Array<String>) {
    val player = Player()
    player.source = Source(SourceConfig("https://media.example/stream.m3u8", "Example stream"))
    player.duration = 60.0
    val adapter = BitmovinAdapter(player)
    // Building the VideoAdapter links both adapters to it. Because an ad adapter is attached, the
    // content stop at the end is held for a post-roll.
    val video = VideoAdapter(adapter, BitmovinAdAdapter(player))

    player.raise(PlayerEvent.Play())
    player.raise(PlayerEvent.Playing())
    player.raise(PlayerEvent.VideoPlaybackQualityChanged(VideoQuality(2_500_000, 30f, "avc1", 1280, 720)))
    // Moving the playhead between events lets the adapter read a changing position, as a playing
    // player would report.
    player.currentTime = 12.5
    player.raise(PlayerEvent.Paused())
    player.raise(PlayerEvent.Playing())
    player.raise(PlayerEvent.Seek())
    player.currentTime = 40.0
    player.raise(PlayerEvent.Seeked())
    player.raise(PlayerEvent.StallStarted())
    player.raise(PlayerEvent.StallEnded())
    println("playhead ${adapter.getPlayhead()}, duration ${adapter.getDuration()}, " +
        "rendition ${adapter.getRendition()}, player ${adapter.getPlayerVersion()}")

    player.currentTime = 60.0
    player.raise(PlayerEvent.PlaybackFinished())
    // isAd must be set before the ad events and cleared after them. The adapters read it to tell
    // ad from content, for example to keep the content playhead during the ad.
    player.isAd = true
    player.raise(PlayerEvent.AdBreakStarted(AdBreak()))
    player.raise(PlayerEvent.AdStarted("post", AdSourceType.IMA, Ad(ImaAdData("Example ad"), "https://ads.example/ad.mp4")))
    // All four quartiles are raised. As the ad adapter test shows, COMPLETED adds no adQuartile
    // event.
    AdQuartile.values().forEach { player.raise(PlayerEvent.AdQuartile(it)) }
    player.raise(PlayerEvent.AdFinished())
    // Closing the break also releases the content stop held since PlaybackFinished, so stop is
    // recorded after adBreakStop.
    player.raise(PlayerEvent.AdBreakFinished())
    player.isAd = false
    video.events.forEach { println("${it.name} ${it.params}") }

    if (args.isEmpty()) return
    val client = OkHttpClient()
    val requestCallback = NPAWBalancer(Balancer(client)).networkConfig.preprocessHttpRequestCallback!!
    for (url in args) {
        // The callback returns a future. get() blocks until the URL has been rewritten to its
        // proxy form, so the request below goes through the proxy.
        val request = requestCallback.preprocessHttpRequest(HttpRequestType.MANIFEST, HttpRequest(url))!!.get()
        client.newCall(Request.Builder().url(request.url).build()).execute().use {
            println("${request.url} -> ${it.code}, ${it.body?.bytes()?.size ?: 0} bytes")
        }
    }
    // Stops the proxy with no grace period and at most 1000 ms to finish. The OkHttp threads and
    // idle connections are then released so the JVM can exit without waiting for them.
    proxy.stop(0, 1_000)
    client.dispatcher.executorService.shutdown()
    client.connectionPool.evictAll()
}
