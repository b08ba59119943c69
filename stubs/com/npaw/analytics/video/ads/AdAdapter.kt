// Stand-in for the analytics plugin: the base of an ad adapter. Each call is recorded on the video
// object.
package com.npaw.analytics.video.ads

import com.npaw.analytics.video.BaseAdapter
import com.npaw.analytics.video.VideoAdapter

open class AdAdapter<T>(private val player: T?) : BaseAdapter("ad") {
    enum class AdPosition { POST, UNKNOWN }

    private val breakFlags
        get() = video?.flagsState ?: flagsState

    fun getPlayer(): T? = player

    fun getVideoAdapter(): VideoAdapter? = video

    fun fireAdBreakStart() {
        if (!breakFlags.isAdBreakStarted) {
            breakFlags.isAdBreakStarted = true
            record("breakStart")
        }
    }

    fun fireStart() = begin(null)

    fun fireClick(url: String?) = record("click", mapOf("url" to url))

    fun fireQuartile(quartile: Int) = record("quartile", mapOf("quartile" to quartile.toString()))

    fun fireSkip() = record("skip")

    fun fireStop() = fireStop(null)

    open fun fireStop(params: MutableMap<String?, String?>?) = end(params)

    /**
     * Closes the break; a content stop held for the post-roll goes out after it.
     */
    fun fireAdBreakStop() {
        if (breakFlags.isAdBreakStarted) {
            breakFlags.isAdBreakStarted = false
            record("breakStop")
            video?.sendPendingStop()
        }
    }

    open fun getPosition(): AdPosition = AdPosition.UNKNOWN
    open fun getTitle(): String? = null
    open fun getResource(): String? = null
    open fun getDuration(): Double? = null
    open fun getPlayerName(): String? = null
    open fun getPlayhead(): Double? = null
}
