package com.npaw.bitmovin

import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.SeekBar
import androidx.core.view.children
import com.bitmovin.player.PlayerView
import com.bitmovin.player.api.Player
import com.bitmovin.player.api.event.EventListener
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.api.event.next
import com.npaw.analytics.utils.Log.analytics
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.core.util.StringUtil
import com.npaw.shared.extensions.Log

/**
 * Adapter for Bitmovin media player.
 *
 * @property player Bitmovin Player instance
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
open class BitmovinAdapter private constructor(player: Player?, private val webView: WebView?) : PlayerAdapter<Player>(player), SeekBar.OnSeekBarChangeListener {

    private val bitmovinWebUIInterface by lazy { BitmovinWebUIInterface() }

    /**
     * JS Interface used for communication between the JS in the Bitmovin PlayerView's WebView and the Native code, for SeekBar interaction.
     */
    inner class BitmovinWebUIInterface {
        /**
         * Name of the interface.
         */
        private val name = "npawBitmovinAdapterInterface"
        /**
         * Name of the SeekBar HTML element.
         */
        private val seekBar = "$name._seekBar"
        /**
         * Name of the JS handler for scrub start.
         */
        private val startScrubHandler = "$name._startScrubHandler"
        /**
         * Name of the JS handler for scrub end.
         */
        private val endScrubHandler = "$name._endScrubHandler"

        /**
         * Specifies if the Adapter has registered event handlers.
         */
        private var eventHandlersRegistered = false

        /**
         * Public function which adds a [BitmovinWebUIInterface] instance's functionality to the given [webView].
         *
         * @param webView The WebView on which the interface methods could be called.
         * @param player [Player] instance.
         *
         */
        fun addTo(webView: WebView, player: Player) {
            // Methods exposed this way are called by the WebView on a background thread, not on
            // the main thread.
            webView.addJavascriptInterface(this, name)

            // The handlers are injected only once, on the first Ready, when the web UI's seek bar
            // is expected to exist in the DOM.
            player.next<PlayerEvent.Ready>(ReadyHandler(this, webView))
        }

        /**
         * Public function which removes a [BitmovinWebUIInterface] instance's functionality from the given [webView].
         *
         * @param webView The WebView on which the interface methods cannot be called anymore.
         *
         */
        fun removeFrom(webView: WebView) {
            // The JS handlers are detached while the interface name is still bound. Otherwise an
            // event between the two steps would call a missing object.
            unregisterEventHandlers(webView)
            webView.removeJavascriptInterface(name)
        }

        /**
         * Internal function which registers the JS event handlers for SeekBar interaction.
         * [ReadyHandler] invokes it when the player has reached Ready state and DOM is ready for interaction.
         */
        @Synchronized
        internal fun registerEventHandlers(webView: WebView) {
            // The flag is set before the script runs, so unregister always tries removal. The JS
            // checks for an undefined seek bar, so the removal is harmless if the element was
            // never found.
            eventHandlersRegistered = true

            val addEventHandlersJS = buildString {
                append("javascript:")
                append("$seekBar = document.getElementsByClassName('bmpui-seekbar')[0];")
                // The handlers are stored on the interface object so that removeEventListener
                // receives the very same function references. New arrow functions would not match.
                append("$startScrubHandler = (e) => { $name.onScrub(); };")
                append("$endScrubHandler = (e) => { $name.onScrubbed(); };")
                append("if ($seekBar != undefined) {")
                // The capture flag (true) has to match the one used in removeEventListener, or the
                // listeners stay attached.
                append("$seekBar.addEventListener('touchstart', $startScrubHandler, true);")
                append("$seekBar.addEventListener('touchend', $endScrubHandler, true);")
                append("$seekBar.addEventListener('mousedown', $startScrubHandler, true);")
                append("$seekBar.addEventListener('mouseup', $endScrubHandler, true);")
                append("}")
            }

            webView.loadUrl(addEventHandlersJS)
        }

        /**
         * Private function which unregisters the JS handlers for SeekBar interaction.
         * Note that it will only unregister the handlers if they were previously registered.
         * It is invoked when the interface is removed from the WebView.
         */
        @Synchronized
        private fun unregisterEventHandlers(webView: WebView) {
            // This guard keeps removal JS from being injected when Ready never fired.
            if (!eventHandlersRegistered) {
                return
            }

            eventHandlersRegistered = false

            val removeEventHandlersJS = buildString {
                append("javascript:")
                append("if ($seekBar != undefined) {")
                append("$seekBar.removeEventListener('touchstart', $startScrubHandler, true);")
                append("$seekBar.removeEventListener('touchend', $endScrubHandler, true);")
                append("$seekBar.removeEventListener('mousedown', $startScrubHandler, true);")
                append("$seekBar.removeEventListener('mouseup', $endScrubHandler, true);")
                append("}")
                append("$seekBar = undefined;")
                append("$startScrubHandler = undefined;")
                append("$endScrubHandler = undefined;")
            }

            webView.loadUrl(removeEventHandlersJS)
        }

        /**
         * Method called from the JS injected into the HTML DOM when SeekBar scrubbing starts.
         */
        @JavascriptInterface
        fun onScrub() {
            // A null seek bar is passed because the scrub came from the web UI, not from a native
            // SeekBar.
            onStartTrackingTouch(null)
        }

        /**
         * Method called from the JS injected into the HTML DOM when SeekBar scrubbing ends.
         */
        @JavascriptInterface
        fun onScrubbed() {
            onStopTrackingTouch(null)
        }
    }

    /**
     * Flag to know if the SeekBar is currently being tracked.
     */
    @Volatile
    private var isScrubbing: Boolean = false

    /**
     * Constructor with no PlayerView.
     * Expects the [player] instance as the only argument.
     *
     * @param player Bitmovin Player instance
     */
    constructor(player: Player?) : this(player, null)

    /**
     * Constructor with PlayerView.
     * Internally gets the [PlayerView.getPlayer] instance from the [playerView] instance.
     *
     * @param playerView Bitmovin PlayerView instance.
     */
    constructor(playerView: PlayerView?) : this(playerView?.player, playerView?.children?.firstOrNull(WebViewFilter) as WebView?)

    /**
     * The WebView interface is attached only when both a WebView and a player exist.
     */
    final override fun registerListeners() {
        super.registerListeners()

        webView?.let { view ->
            player?.let { bitmovinWebUIInterface.addTo(view, it) }
        }

        player?.on(PlayerEvent.Play::class.java, playEvent)
        player?.on(PlayerEvent.Playing::class.java, playingEvent)
        player?.on(PlayerEvent.Paused::class.java, pausedEvent)
        player?.on(PlayerEvent.Seek::class.java, seekEvent)
        player?.on(PlayerEvent.Seeked::class.java, seekedEvent)
        player?.on(PlayerEvent.TimeShift::class.java, timeShiftEvent)
        player?.on(PlayerEvent.TimeShifted::class.java, timeShiftedEvent)
        player?.on(PlayerEvent.PlaybackFinished::class.java, playbackFinishedEvent)
        player?.on(PlayerEvent.StallStarted::class.java, stallStartedEvent)
        player?.on(PlayerEvent.StallEnded::class.java, stallEndedEvent)
        player?.on(PlayerEvent.Error::class.java, errorEvent)
        player?.on(SourceEvent.Error::class.java, sourceErrorEvent)
        player?.on(PlayerEvent.VideoPlaybackQualityChanged::class.java, videoPlaybackQualityChangedEvent)
        player?.on(PlayerEvent.AudioPlaybackQualityChanged::class.java, audioPlaybackQualityChangedEvent)
    }

    override fun unregisterListeners() {
        webView?.apply {
            bitmovinWebUIInterface.removeFrom(this)
        }

        player?.off(PlayerEvent.Play::class.java, playEvent)
        player?.off(PlayerEvent.Playing::class.java, playingEvent)
        player?.off(PlayerEvent.Paused::class.java, pausedEvent)
        player?.off(PlayerEvent.Seek::class.java, seekEvent)
        player?.off(PlayerEvent.Seeked::class.java, seekedEvent)
        player?.off(PlayerEvent.TimeShift::class.java, timeShiftEvent)
        player?.off(PlayerEvent.TimeShifted::class.java, timeShiftedEvent)
        player?.off(PlayerEvent.PlaybackFinished::class.java, playbackFinishedEvent)
        player?.off(PlayerEvent.StallStarted::class.java, stallStartedEvent)
        player?.off(PlayerEvent.StallEnded::class.java, stallEndedEvent)
        player?.off(PlayerEvent.Error::class.java, errorEvent)
        player?.off(SourceEvent.Error::class.java, sourceErrorEvent)
        player?.off(PlayerEvent.VideoPlaybackQualityChanged::class.java, videoPlaybackQualityChangedEvent)
        player?.off(PlayerEvent.AudioPlaybackQualityChanged::class.java, audioPlaybackQualityChangedEvent)
        // The base unregister runs last, after every player listener has been removed.
        super.unregisterListeners()
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

    /**
     * Seek begin is fired on touch start rather than on the player's Seek event, so the whole drag
     * counts as one seek.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        isScrubbing = true
        fireSeekBegin()
    }

    /**
     * Only the flag is cleared here. Seek end comes from a later Seeked event.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        isScrubbing = false
    }

    override fun getPlayRate(): Double? {
        // While paused the base rate is returned instead of the player's configured speed, which
        // stays non-zero during a pause.
        return if (flagsState.isPaused) {
            super.getPlayRate()
        } else {
            player?.playbackSpeed?.toDouble() ?: super.getPlayRate()
        }
    }

    /**
     * Last seen playhead, kept while ads are playing.
     */
    private var lastPlayhead: Double? = null

    /**
     * Getter for the stream position.
     *
     * @return The stream's playhead.
     */
    override fun getPlayhead(): Double? {
        // While an ad break is active or the player reports an ad, the last content playhead is
        // returned instead of the ad's time. Before start it is always null.
        lastPlayhead = when {
            !flagsState.isStarted -> null
            videoAdapter?.flagsState?.isAdBreakStarted == false && player?.isAd == false -> player?.currentTime
            else -> lastPlayhead
        }

        return lastPlayhead
    }

    /**
     * Mark playhead as 0
     */
    fun resetPlayhead() {
        lastPlayhead = 0.0
    }

    /**
     * Last seen duration, kept while ads are playing.
     */
    private var lastDuration: Double? = null

    /**
     * Getter for the stream duration.
     *
     * @return Duration of the current played resource.
     */
    fun getDuration(): Double? {
        lastDuration = when {
            !flagsState.isStarted -> null
            videoAdapter?.flagsState?.isAdBreakStarted == false && player?.isAd == false -> player?.duration
            else -> lastDuration
        }

        return lastDuration
    }

    /**
     * isLive getter.
     *
     * @return If the player is playing a live stream.
     */
    fun isLive(): Boolean? {
        return player?.isLive
    }

    /**
     * Getter for the stream latency
     */
    fun getLatency(): Double? {
        // timeShift is in seconds, with zero or negative values behind the live edge. It is
        // returned in milliseconds, for example -2.5 becomes -2500.0. It is null unless the video
        // adapter reports live.
        return player?.timeShift?.toDouble()?.takeIf { videoAdapter?.isLive == true }?.times(1000)
    }
    /**
     * Title of the player media.
     *
     * @return It will return the source title.
     */
    fun getTitle(): String? {
        return player?.source?.config?.title
    }

    /**
     * Allows to return current source url.
     *
     * @return Source url
     */
    fun getResource(): String? {
        return player?.source?.config?.url
    }

    /**
     * Internal variable to save a readable rendition name.
     */
    private var lastRendition: String? = super.getRendition()

    override fun getRendition(): String? {
        return lastRendition
    }

    /**
     * Getter for the player name.
     *
     * @return The name of the player.
     */
    fun getPlayerName(): String {
        return "Bitmovin"
    }

    /**
     * Adapter version.
     *
     * @return String representation of the adapter version.
     */
    fun getAdapterVersion(): String {
        return "7.2.38"
    }

    /**
     * Getter for the player version.
     *
     * @return This returns the current used player version.
     */
    fun getPlayerVersion(): String? {
        // sdkVersion is read reflectively, falling back to BuildConfig, so the adapter works with
        // player builds that lack either field. The final fallback is a fixed version string.
        val version = try {
            Class.forName("com.bitmovin.player.api.Player").getField("sdkVersion").get(null) as String
        } catch (e: Throwable) {
            try {
                Class.forName("com.bitmovin.player.BuildConfig").getField("VERSION_NAME").get(null) as String
            } catch (e: Throwable) {
                "3.4.0"
            }
        }

        return "Bitmovin-$version"
    }

    /**
     * Property to know the number of dropped frames.
     *
     * @return The number of total frames dropped.
     */
    fun getDroppedFrames(): Int? {
        return player?.droppedVideoFrames
    }

    /**
     * Last dispatched video codec name.
     */
    private var lastVideoCodec: String? = super.getVideoCodec()

    override fun getVideoCodec(): String? {
        return lastVideoCodec
    }

    /**
     * Last dispatched audio codec name.
     */
    private var lastAudioCodec: String? = super.getAudioCodec()

    override fun getAudioCodec(): String? {
        return lastAudioCodec
    }

    /**
     * Last dispatched bitrate.
     */
    private var lastBitrate: Long? = super.getBitrate()

    override fun getBitrate(): Long? {
        return lastBitrate
    }

    /**
     * Last dispatched FPS.
     */
    private var lastFps: Double? = super.getFramesPerSecond()

    override fun getFramesPerSecond(): Double? {
        return lastFps
    }

    override fun fireStart(params: Map<String, String>?) {
        // The cached values are cleared only on the first start. Repeated calls during a view keep
        // them.
        if (!flagsState.isStarted) {
            lastDuration = null
            lastPlayhead = null
        }

        super.fireStart(params)
    }

    /**
     * The state from the finished view is cleared after the stop. Cached quality values go back to
     * the base defaults so the next view does not report the previous rendition.
     */
    override fun waitForPostRollAndFireStop(params: Map<String, String>?) {
        super.waitForPostRollAndFireStop(params)
        isScrubbing = false
        timeShiftedPlayhead = null

        lastRendition = super.getRendition()
        lastBitrate = super.getBitrate()
        lastFps = super.getFramesPerSecond()
        lastVideoCodec = super.getVideoCodec()
        lastAudioCodec = super.getAudioCodec()
    }

    /**
     * Event listener for Play.
     */
    private val playEvent = EventListener<PlayerEvent.Play> {
        if (player?.isAd == false) {
            fireStart()
        }
    }

    /**
     * Event listener for Playing.
     */
    private val playingEvent = EventListener<PlayerEvent.Playing> {
        fireResume()
        fireJoin()
    }

    /**
     * Event listener for Pause.
     */
    private val pausedEvent = EventListener<PlayerEvent.Paused> {
        // Pauses raised while the seek bar is being dragged are part of scrubbing, not user
        // pauses, so they are not reported.
        if (player?.isAd == false && !isScrubbing) {
            firePause()
        }
    }

    /**
     * Event listener for Time Shift.
     */
    private val timeShiftEvent = EventListener<PlayerEvent.TimeShift> {
        fireSeekBegin()
    }

    /**
     * Event listener for Seek.
     */
    private val seekEvent = EventListener<PlayerEvent.Seek> {
        fireSeekBegin()
    }

    /**
     * Event listener for Seeked.
     */
    private val seekedEvent = EventListener<PlayerEvent.Seeked> {
        // While scrubbing, the Seeked events of intermediate positions are ignored. Seek begin was
        // already fired when the touch started.
        if (!isScrubbing) {
            fireSeekEnd()
        }
    }

    /**
     * Event listener for Playback Finished for stopping it.
     */
    private val playbackFinishedEvent: EventListener<PlayerEvent.PlaybackFinished> = EventListener {
        // The playhead is read before stopping so that the last content position is cached while
        // the player still reports it.
        getPlayhead() // refresh while playhead is available
        waitForPostRollAndFireStop()
    }

    /**
     * Playhead stored when a time shift completes.
     * A stall reported at this same playhead does not start a buffer event.
     * Null when no time shift is pending.
     */
    private var timeShiftedPlayhead: Double? = null

    /**
     * TimeShiftedEvent listener for stop seeking when the time shift completes
     */
    private val timeShiftedEvent = EventListener<PlayerEvent.TimeShifted> {
        fireSeekEnd()
        timeShiftedPlayhead = getPlayhead()
    }

    /**
     * Event listener for Stall Started.
     */
    private val stallStartedEvent = EventListener<PlayerEvent.StallStarted> {
        Log.analytics.debug("Bitmovin: stallStartedEvent")
        // Start is fired before buffer begin so that a stall arriving before Play still opens a
        // view. Ad stalls never fire start.
        if (player?.isAd == false) {
            fireStart()
        }

        // After a time shift, a stall reported at the same playhead as the shift's end is not
        // counted as buffering, and the stored playhead is kept. A stall at any other playhead
        // fires buffer begin and clears it. With no pending time shift, every stall fires buffer
        // begin.
        timeShiftedPlayhead?.let {
            if (it != getPlayhead()) {
                fireBufferBegin()
                //Reset to ensure state
                timeShiftedPlayhead = null
            }
        } ?: run {
            //No time shift while buffering, dispatch normally
            fireBufferBegin()
        }
    }

    /**
     * Event listener for Stall Ended.
     */
    private val stallEndedEvent = EventListener<PlayerEvent.StallEnded> {
        Log.analytics.debug("Bitmovin: stallEndedEvent")
        fireBufferEnd()
        fireJoin()
    }

    /**
     * Event listener for Player Error.
     */
    private val errorEvent = EventListener<PlayerEvent.Error> {
        // The numeric error code is sent as a string code.
        fireFatalError(it.code.toString(), it.message)
    }

    /**
     * Event listener for Source Error.
     */
    private val sourceErrorEvent = EventListener<SourceEvent.Error> {
        fireFatalError(it.code.toString(), it.message)
    }

    /**
     * Event listener for Video Playback Quality Changed
     */
    private val videoPlaybackQualityChangedEvent = EventListener<PlayerEvent.VideoPlaybackQualityChanged> {
        Log.analytics.verbose("event VideoPlaybackQualityChanged")

        it.newVideoQuality?.let {
            lastBitrate = it.bitrate.toLong()
            lastFps = it.frameRate.toDouble()
            lastVideoCodec = it.codec
            // The rendition is built from the width, height and bitrate of the new video quality.
            // A null new quality leaves every cached value unchanged.
            lastRendition = StringUtil.rendition(it.width, it.height, it.bitrate)
        }
    }

    /**
     * Event listener for Audio Playback Quality Changed
     */
    private val audioPlaybackQualityChangedEvent = EventListener<PlayerEvent.AudioPlaybackQualityChanged> {
        // A null new audio quality clears the codec.
        lastAudioCodec = it.newAudioQuality?.codec
    }

    /**
     * Initializers run in textual order, so this block has to stay last. Moving it above the
     * listener properties would make registerListeners hand uninitialized (null) listeners to the
     * player.
     */
    init {
        registerListeners()
    }
}
