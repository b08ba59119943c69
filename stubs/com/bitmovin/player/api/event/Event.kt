// Stand-in for the video player SDK: the events that the adapters listen to.
package com.bitmovin.player.api.event

import com.bitmovin.player.api.Player
import com.bitmovin.player.api.advertising.Ad
import com.bitmovin.player.api.advertising.AdBreak
import com.bitmovin.player.api.advertising.AdQuartile
import com.bitmovin.player.api.advertising.AdSourceType

abstract class Event

fun interface EventListener<E : Event> {
    fun onEvent(event: E)
}

/**
 * Listens to the next event of class [E] only.
 */
inline fun <reified E : Event> Player.next(noinline action: (E) -> Unit) {
    val listener = object : EventListener<E> {
        override fun onEvent(event: E) {
            off(E::class.java, this)
            action(event)
        }
    }
    on(E::class.java, listener)
}

class VideoQuality(val bitrate: Int, val frameRate: Float, val codec: String?, val width: Int, val height: Int)

class AudioQuality(val codec: String?)

sealed class PlayerEvent : Event() {
    class Ready : PlayerEvent()
    class Play : PlayerEvent()
    class Playing : PlayerEvent()
    class Paused : PlayerEvent()
    class Seek : PlayerEvent()
    class Seeked : PlayerEvent()
    class TimeShift : PlayerEvent()
    class TimeShifted : PlayerEvent()
    class PlaybackFinished : PlayerEvent()
    class StallStarted : PlayerEvent()
    class StallEnded : PlayerEvent()
    /**
     * Here the error code is a plain Int; in the player SDK, the code of PlayerEvent.Error is a
     * PlayerErrorCode value.
     */
    class Error(val code: Int, val message: String?) : PlayerEvent()
    class VideoPlaybackQualityChanged(val newVideoQuality: VideoQuality?) : PlayerEvent()
    class AudioPlaybackQualityChanged(val newAudioQuality: AudioQuality?) : PlayerEvent()
    class AdBreakStarted(val adBreak: AdBreak?) : PlayerEvent()
    class AdStarted(val position: String?, val clientType: AdSourceType?, val ad: Ad?) : PlayerEvent()
    class AdClicked(val clickThroughUrl: String?) : PlayerEvent()
    class AdError(val code: Int, val message: String?) : PlayerEvent()
    class AdQuartile(val quartile: com.bitmovin.player.api.advertising.AdQuartile) : PlayerEvent()
    class AdSkipped : PlayerEvent()
    class AdFinished : PlayerEvent()
    class AdBreakFinished : PlayerEvent()
}

sealed class SourceEvent : Event() {
    class Error(val code: Int, val message: String?) : SourceEvent()
}
