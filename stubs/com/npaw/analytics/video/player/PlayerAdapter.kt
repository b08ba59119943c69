// Stand-in for the analytics plugin: the base of a content adapter. Its fire calls follow the
// view's lifecycle and are recorded on the video object (see VideoAdapter).
package com.npaw.analytics.video.player

import com.npaw.analytics.video.BaseAdapter
import com.npaw.analytics.video.VideoAdapter

open class PlayerAdapter<T>(val player: T?) : BaseAdapter("") {
    val videoAdapter: VideoAdapter?
        get() = video

    open fun fireStart(params: Map<String, String>? = null) = begin(params)

    fun firePause() = change(flagsState::isPaused, true, "pause")

    fun fireSeekBegin() = change(flagsState::isSeeking, true, "seekBegin")

    fun fireSeekEnd() = change(flagsState::isSeeking, false, "seekEnd")

    fun fireBufferBegin() = change(flagsState::isBuffering, true, "bufferBegin")

    fun fireBufferEnd() = change(flagsState::isBuffering, false, "bufferEnd")

    /**
     * Stops at once when no ad adapter is attached; otherwise the stop waits for a post-roll.
     */
    open fun waitForPostRollAndFireStop(params: Map<String, String>? = null) {
        val video = video
        if (video?.adAdapter == null) end(params) else video.holdStop(params)
    }

    open fun getPlayhead(): Double? = null
    open fun getPlayRate(): Double? = 1.0
    open fun getRendition(): String? = null
    open fun getBitrate(): Long? = null
    open fun getFramesPerSecond(): Double? = null
    open fun getVideoCodec(): String? = null
    open fun getAudioCodec(): String? = null
}
