/*
 * Checks the content adapter with no ad adapter attached, so PlaybackFinished stops the view at
 * once. The tests cover how player events map to view events, errors, pauses dropped while
 * scrubbing or in ads, and stalls after a time shift. They also check the values the getters
 * report before, during and after a view.
 */
package com.npaw.bitmovin

import com.bitmovin.player.api.Player
import com.bitmovin.player.api.event.AudioQuality
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.api.event.VideoQuality
import com.bitmovin.player.api.source.Source
import com.bitmovin.player.api.source.SourceConfig
import com.npaw.analytics.video.VideoAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BitmovinAdapterTest {
    private val player = Player()
    private val adapter = BitmovinAdapter(player)
    private val video = VideoAdapter(adapter)

    private fun names() = video.events.map { it.name }

    private fun raise(vararg events: PlayerEvent) = events.forEach { player.raise(it) }

    @Test
    fun playerEventsBecomeTheViewsEvents() {
        // The second Playing gives resume rather than join, because join is recorded only once per
        // view. TimeShift and TimeShifted give a seek pair, just as Seek and Seeked do.
        raise(PlayerEvent.Play(), PlayerEvent.Playing(), PlayerEvent.Paused(), PlayerEvent.Playing())
        raise(PlayerEvent.Seek(), PlayerEvent.Seeked(), PlayerEvent.TimeShift(), PlayerEvent.TimeShifted())
        // The playhead is moved off the time-shift position first, since a stall at that same
        // position is not counted as buffering (see the time-shift test).
        player.currentTime = 5.0
        raise(PlayerEvent.StallStarted(), PlayerEvent.StallEnded(), PlayerEvent.PlaybackFinished())
        assertEquals(
            listOf("start", "join", "pause", "resume", "seekBegin", "seekEnd", "seekBegin", "seekEnd",
                "bufferBegin", "bufferEnd", "stop"),
            names()
        )

        // After unregistering, Play records nothing, even though the view has stopped and would
        // otherwise start again.
        adapter.unregisterListeners()
        raise(PlayerEvent.Play())
        assertEquals("stop", names().last())
    }

    @Test
    fun errorsAreFatalWithTheirCodeAsText() {
        // Player and source errors both become error. The first one ends the view, yet the second
        // is still recorded, since a fatal error is recorded whether or not a view is open. The
        // code arrives as text.
        raise(PlayerEvent.Play(), PlayerEvent.Error(1001, "decoder"))
        player.raise(SourceEvent.Error(2002, "not found"))
        assertEquals(listOf("start", "error", "error"), names())
        assertEquals(mapOf("code" to "2002", "message" to "not found"), video.events.last().params)
    }

    @Test
    fun pausesAreIgnoredWhileScrubbingAndDuringAds() {
        raise(PlayerEvent.Play(), PlayerEvent.Playing())
        // The touch calls come from the seek-bar listener, with no bar passed. The drag gives a
        // single seekBegin and seekEnd, and the pause inside it is dropped. A pause while isAd is
        // set is dropped as well.
        adapter.onStartTrackingTouch(null)
        raise(PlayerEvent.Paused(), PlayerEvent.Seeked())
        adapter.onStopTrackingTouch(null)
        raise(PlayerEvent.Seeked())
        player.isAd = true
        raise(PlayerEvent.Paused())
        assertEquals(listOf("start", "join", "seekBegin", "seekEnd"), names())
    }

    @Test
    fun stallAtThePlayheadOfATimeShiftIsNoBuffering() {
        // The time shift ends at 30.0 and the stall starts at that same playhead, so no buffering
        // is recorded. At 31.0 the next stall is recorded.
        player.currentTime = 30.0
        raise(PlayerEvent.Play(), PlayerEvent.Playing(), PlayerEvent.TimeShift(), PlayerEvent.TimeShifted())
        raise(PlayerEvent.StallStarted(), PlayerEvent.StallEnded())
        assertEquals(listOf("start", "join", "seekBegin", "seekEnd"), names())

        player.currentTime = 31.0
        raise(PlayerEvent.StallStarted())
        assertEquals("bufferBegin", names().last())
    }

    @Test
    fun playheadAndDurationAreNullBeforeStartAndHeldDuringAds() {
        player.currentTime = 3.0
        player.duration = 60.0
        // Before Play there is no view, so both getters give null even though the player has
        // values.
        assertNull(adapter.getPlayhead())
        assertNull(adapter.getDuration())

        raise(PlayerEvent.Play())
        assertEquals(3.0, adapter.getPlayhead()!!, 0.0)
        assertEquals(60.0, adapter.getDuration()!!, 0.0)
        // During the ad the player reports the ad's 1.0 and 15.0, but the adapter keeps giving the
        // content's 3.0 and 60.0.
        player.isAd = true
        player.currentTime = 1.0
        player.duration = 15.0
        assertEquals(3.0, adapter.getPlayhead()!!, 0.0)
        assertEquals(60.0, adapter.getDuration()!!, 0.0)
        // With isAd still set, resetPlayhead makes the adapter report 0.0.
        adapter.resetPlayhead()
        assertEquals(0.0, adapter.getPlayhead()!!, 0.0)
    }

    @Test
    fun playRateIsTheBaseValueWhilePaused() {
        player.playbackSpeed = 2f
        raise(PlayerEvent.Play(), PlayerEvent.Playing())
        // While playing, the rate is the player's speed, 2f widened to 2.0. While paused it is 1.0
        // whatever the speed.
        assertEquals(2.0, adapter.getPlayRate()!!, 0.0)
        raise(PlayerEvent.Paused())
        assertEquals(1.0, adapter.getPlayRate()!!, 0.0)
    }

    @Test
    fun latencyIsGivenInMillisecondsOnlyWhenLive() {
        player.timeShift = -2.5
        // Latency follows the VideoAdapter's isLive option, not the player's isLive, which is
        // false here. timeShift in seconds becomes milliseconds, so -2.5 gives -2500.0.
        assertNull(adapter.getLatency())
        video.isLive = true
        assertEquals(-2500.0, adapter.getLatency()!!, 0.0)
    }

    @Test
    fun contentFactsComeFromThePlayerAndQualityEvents() {
        player.source = Source(SourceConfig("https://media.example/a.m3u8", "A title"))
        player.isLive = true
        player.droppedVideoFrames = 7
        raise(PlayerEvent.Play())
        raise(PlayerEvent.VideoPlaybackQualityChanged(VideoQuality(2_500_000, 25f, "avc1", 1280, 720)))
        raise(PlayerEvent.AudioPlaybackQualityChanged(AudioQuality("mp4a")))
        assertEquals(
            listOf("A title", "https://media.example/a.m3u8", true, 7, "1280x720@2.5Mbps", 2_500_000L, 25.0, "avc1", "mp4a"),
            listOf(adapter.getTitle(), adapter.getResource(), adapter.isLive(), adapter.getDroppedFrames(),
                adapter.getRendition(), adapter.getBitrate(), adapter.getFramesPerSecond(),
                adapter.getVideoCodec(), adapter.getAudioCodec())
        )
        // The player version joins the player name with the SDK version. The adapter version is a
        // fixed string.
        assertEquals(listOf("Bitmovin", "Bitmovin-${Player.sdkVersion}", "7.2.38"),
            listOf(adapter.getPlayerName(), adapter.getPlayerVersion(), adapter.getAdapterVersion()))

        raise(PlayerEvent.PlaybackFinished())
        // Once the view stops, every quality-based value is cleared to null.
        assertEquals(listOf(null, null, null, null, null),
            listOf(adapter.getRendition(), adapter.getBitrate(), adapter.getFramesPerSecond(),
                adapter.getVideoCodec(), adapter.getAudioCodec()))
    }
}
