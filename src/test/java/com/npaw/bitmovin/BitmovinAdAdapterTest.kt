/*
 * Drives the ad adapter through the shared Player and checks three things: the ad events recorded
 * on the VideoAdapter, the post-roll handling of the content stop, and the ad facts the adapter
 * reads. Content and ad adapters listen to the same player, so isAd is what tells them apart.
 */
package com.npaw.bitmovin

import com.bitmovin.player.api.Player
import com.bitmovin.player.api.advertising.Ad
import com.bitmovin.player.api.advertising.AdBreak
import com.bitmovin.player.api.advertising.AdData
import com.bitmovin.player.api.advertising.AdQuartile
import com.bitmovin.player.api.advertising.AdSourceType
import com.bitmovin.player.api.advertising.ima.ImaAdData
import com.bitmovin.player.api.event.PlayerEvent
import com.npaw.analytics.video.ads.AdAdapter.AdPosition
import com.npaw.analytics.video.VideoAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BitmovinAdAdapterTest {
    private val player = Player()
    private val content = BitmovinAdapter(player)
    private val ads = BitmovinAdAdapter(player)
    private val video = VideoAdapter(content, ads)

    private fun raise(vararg events: PlayerEvent) = events.forEach { player.raise(it) }

    private fun startAd(ad: Ad) {
        // isAd goes up before the ad events so that the ad getters read the player while the ad
        // plays.
        player.isAd = true
        raise(PlayerEvent.AdBreakStarted(AdBreak()), PlayerEvent.AdStarted("pre", AdSourceType.IMA, ad))
    }

    @Test
    fun adEventsBecomeTheAdViewsEvents() {
        player.currentTime = 8.0
        raise(PlayerEvent.Play())
        // Reads the content playhead while still in content. adStop later carries this 8.0 rather
        // than a position inside the ad.
        content.getPlayhead()
        startAd(Ad(ImaAdData("An ad"), "https://ads.example/ad.mp4"))
        raise(PlayerEvent.AdClicked("https://ads.example/click"), PlayerEvent.AdError(303, "no ad"))
        raise(PlayerEvent.AdStarted("mid", AdSourceType.PROGRESSIVE, null))
        AdQuartile.values().forEach { raise(PlayerEvent.AdQuartile(it)) }
        raise(PlayerEvent.AdSkipped(), PlayerEvent.AdFinished(), PlayerEvent.AdBreakFinished())
        // Each AdStarted yields adStart and adJoin. The second adStart appears only because
        // adError ended the ad view, since a start is recorded only while no view is open. A null
        // Ad is accepted. Of the four quartiles only the first three are recorded, as 1, 2 and 3.
        assertEquals(
            listOf("start", "adBreakStart", "adStart", "adJoin", "adClick", "adError", "adStart", "adJoin",
                "adQuartile", "adQuartile", "adQuartile", "adSkip", "adStop", "adBreakStop"),
            video.events.map { it.name }
        )
        assertEquals(listOf("1", "2", "3"), video.events.filter { it.name == "adQuartile" }.map { it.params["quartile"] })
        assertEquals(mapOf("playhead" to "8.0"), video.events.first { it.name == "adStop" }.params)
    }

    @Test
    fun postRollHoldsTheContentStopUntilItsBreakCloses() {
        // With an ad adapter attached, PlaybackFinished holds the content stop. The break starts
        // well inside the 1000 ms wait, so the stop goes out only when AdBreakFinished closes the
        // break, after adBreakStop. The position then falls back to UNKNOWN.
        raise(PlayerEvent.Play(), PlayerEvent.PlaybackFinished())
        startAd(Ad())
        assertEquals(AdPosition.POST, ads.getPosition())
        raise(PlayerEvent.AdFinished())
        assertEquals("adStop", video.events.last().name)
        raise(PlayerEvent.AdBreakFinished())
        assertEquals(listOf("adBreakStop", "stop"), video.events.takeLast(2).map { it.name })
        assertEquals(AdPosition.UNKNOWN, ads.getPosition())
    }

    @Test
    fun adFactsComeFromTheAdAndThePlayerWhileItPlays() {
        // Duration and playhead come from the player while isAd is set. The title needs IMA data,
        // so an ad with other AdData gives a null title, and duration is null once isAd is
        // cleared.
        player.duration = 15.0
        player.currentTime = 4.0
        startAd(Ad(ImaAdData("An ad"), "https://ads.example/ad.mp4"))
        assertEquals(
            listOf("An ad", "https://ads.example/ad.mp4", 15.0, 4.0, "IMA", "Bitmovin"),
            listOf(ads.getTitle(), ads.getResource(), ads.getDuration(), ads.getPlayhead(), ads.adProvider, ads.getPlayerName())
        )

        raise(PlayerEvent.AdStarted("mid", AdSourceType.PROGRESSIVE, Ad(object : AdData() {})))
        player.isAd = false
        assertNull(ads.getTitle())
        assertNull(ads.getDuration())
    }
}
