// Stand-in for the analytics plugin: the view that the content and ad adapters report to. In
// place of sending to the analytics server, it records each event, in order, and logs it.
package com.npaw.analytics.video

import com.npaw.analytics.utils.Log.analytics
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.shared.extensions.Log
import java.util.Collections
import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.schedule

data class AnalyticsEvent(val name: String, val params: Map<String?, String?>)

class FlagsState {
    var isStarted = false
    var isJoined = false
    var isPaused = false
    var isSeeking = false
    var isBuffering = false
    var isAdBreakStarted = false

    /**
     * Clears the flags of the view that ended; an ad break is closed on its own.
     */
    fun reset() {
        isStarted = false
        isJoined = false
        isPaused = false
        isSeeking = false
        isBuffering = false
    }
}

/**
 * What the content and the ad adapters share: the view's flags and its lifecycle.
 */
abstract class BaseAdapter(private val prefix: String) {
    val flagsState = FlagsState()

    internal var video: VideoAdapter? = null

    open fun registerListeners() {}

    open fun unregisterListeners() {}

    fun fireJoin() = change(flagsState::isJoined, true, "join")

    fun fireResume() = change(flagsState::isPaused, false, "resume")

    /**
     * The error is recorded and ends the view.
     */
    fun fireFatalError(code: String?, message: String?) {
        record("error", mapOf("code" to code, "message" to message))
        flagsState.reset()
    }

    internal fun begin(params: Map<out String?, String?>?) {
        if (!flagsState.isStarted) {
            flagsState.isStarted = true
            record("start", params)
        }
    }

    internal fun end(params: Map<out String?, String?>?) {
        if (flagsState.isStarted) {
            flagsState.reset()
            record("stop", params)
        }
    }

    /**
     * Sets [flag] to [value] and records [name], when a view is open and the flag changes.
     */
    internal fun change(flag: kotlin.reflect.KMutableProperty0<Boolean>, value: Boolean, name: String) {
        if (flagsState.isStarted && flag.get() != value) {
            flag.set(value)
            record(name)
        }
    }

    internal fun record(name: String, params: Map<out String?, String?>? = null) {
        video?.record(if (prefix.isEmpty()) name else prefix + name.replaceFirstChar(Char::uppercaseChar), params)
    }
}

class VideoAdapter(private val playerAdapter: PlayerAdapter<*>, internal val adAdapter: AdAdapter<*>? = null) {
    /**
     * The break flag; the views' own flags stay with their adapters.
     */
    val flagsState = FlagsState()

    /**
     * The content's live flag, as the app's options give it.
     */
    var isLive = false

    /**
     * Every event sent, in order.
     */
    val events: MutableList<AnalyticsEvent> = Collections.synchronizedList(mutableListOf())

    private val sendStopOnPostRoll = AtomicBoolean(false)

    private var pendingStopParams: Map<String, String>? = null

    init {
        playerAdapter.video = this
        adAdapter?.video = this
    }

    fun getPlayerAdapter(): PlayerAdapter<*>? = playerAdapter

    fun getSendStopOnPostRoll(): AtomicBoolean = sendStopOnPostRoll

    internal fun record(name: String, params: Map<out String?, String?>?) {
        val event = AnalyticsEvent(name, HashMap(params.orEmpty()))
        events += event
        Log.analytics.debug("$name ${event.params}")
    }

    /**
     * Holds the content stop until the post-roll break closes, or until [POST_ROLL_WAIT_MS] pass
     * with no break started.
     */
    @Synchronized
    internal fun holdStop(params: Map<String, String>?) {
        pendingStopParams = params
        sendStopOnPostRoll.set(true)
        timer.schedule(POST_ROLL_WAIT_MS) {
            if (!flagsState.isAdBreakStarted) sendPendingStop()
        }
    }

    @Synchronized
    internal fun sendPendingStop() {
        if (sendStopOnPostRoll.getAndSet(false)) {
            playerAdapter.end(pendingStopParams)
        }
    }

    private companion object {
        const val POST_ROLL_WAIT_MS = 1_000L
        val timer = Timer("post-roll wait", true)
    }
}
