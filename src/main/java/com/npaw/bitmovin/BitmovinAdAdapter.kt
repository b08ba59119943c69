/*
 * Turns Bitmovin player ad events into the analytics ad lifecycle: each player event has its own
 * listener that records ad state and calls the matching fire method. The init block attaches all
 * listeners once the listener fields exist, and unregisterListeners detaches those same instances
 * before the parent's cleanup. A break start clears the per-ad values, and an ad start fills them
 * along with the current ad. Getters such as getTitle, getResource and getDuration then read from
 * that stored ad or from the player.
 */
package com.npaw.bitmovin

import com.bitmovin.player.api.Player
import com.bitmovin.player.api.advertising.Ad
import com.bitmovin.player.api.advertising.AdBreak
import com.bitmovin.player.api.advertising.ima.ImaAdData
import com.bitmovin.player.api.event.EventListener
import com.bitmovin.player.api.event.PlayerEvent
import com.npaw.analytics.video.ads.AdAdapter

open class BitmovinAdAdapter(player: Player?) : AdAdapter<Player>(player) {
    private var adPosition: String? = null
    /**
     * Set on each ad start and read by getTitle and getResource; nothing here clears it, so the
     * getters keep returning the last ad until the next one starts.
     */
    protected var currentAd: Ad? = null
    protected var adBreak: AdBreak? = null

    override fun registerListeners() {
        super.registerListeners()

        getPlayer()?.on(PlayerEvent.AdBreakStarted::class.java, adBreakEvent)
        getPlayer()?.on(PlayerEvent.AdStarted::class.java, adStartEvent)
        getPlayer()?.on(PlayerEvent.AdClicked::class.java, adClickedEvent)
        getPlayer()?.on(PlayerEvent.AdError::class.java, adErrorEvent)
        getPlayer()?.on(PlayerEvent.AdQuartile::class.java, adQuartileEvent)
        getPlayer()?.on(PlayerEvent.AdSkipped::class.java, adSkippedEvent)
        getPlayer()?.on(PlayerEvent.AdFinished::class.java, adFinishedEvent)
        getPlayer()?.on(PlayerEvent.AdBreakFinished::class.java, adBreakFinishedEvent)
    }

    override fun unregisterListeners() {
        getPlayer()?.off(PlayerEvent.AdBreakStarted::class.java, adBreakEvent)
        getPlayer()?.off(PlayerEvent.AdStarted::class.java, adStartEvent)
        getPlayer()?.off(PlayerEvent.AdClicked::class.java, adClickedEvent)
        getPlayer()?.off(PlayerEvent.AdError::class.java, adErrorEvent)
        getPlayer()?.off(PlayerEvent.AdQuartile::class.java, adQuartileEvent)
        getPlayer()?.off(PlayerEvent.AdSkipped::class.java, adSkippedEvent)
        getPlayer()?.off(PlayerEvent.AdFinished::class.java, adFinishedEvent)
        getPlayer()?.off(PlayerEvent.AdBreakFinished::class.java, adBreakFinishedEvent)
        // The parent's cleanup runs after the player listeners are removed, the reverse of
        // registerListeners, where the parent runs first.
        super.unregisterListeners()
    }

    /**
     * Each listener is kept in a field because off needs the same instance that on received.
     */
    private val adBreakEvent: EventListener<PlayerEvent.AdBreakStarted> =
        EventListener<PlayerEvent.AdBreakStarted> {
            adBreak = it.adBreak
            adPosition = null
            // Clears the values left by the previous break, so a new break never reports the last
            // ad's provider.
            adProvider = null
            fireAdBreakStart()
        }

    private val adStartEvent: EventListener<PlayerEvent.AdStarted> =
        EventListener<PlayerEvent.AdStarted> {
            adPosition = it.position
            adProvider = it.clientType.toString()
            currentAd = it.ad

            // All three calls run on the single AdStarted event, in this order: resume, then
            // start, then join.
            fireResume()
            fireStart()
            fireJoin()
        }

    private val adClickedEvent: EventListener<PlayerEvent.AdClicked> =
        EventListener<PlayerEvent.AdClicked> {
            fireClick(it.clickThroughUrl)
        }

    private val adErrorEvent: EventListener<PlayerEvent.AdError> =
        EventListener<PlayerEvent.AdError> {
            fireFatalError(it.code.toString(), it.message)
        }

    private val adQuartileEvent: EventListener<PlayerEvent.AdQuartile> =
        EventListener<PlayerEvent.AdQuartile> {
            val quartile = it.quartile.percentage

            // Only exactly 0.25, 0.5 and 0.75 map to quartiles 1 to 3; any other percentage, such
            // as 1.0, fires nothing, and completion comes from AdFinished instead.
            if (quartile == 0.25) {
                fireQuartile(1)
            } else if (quartile == 0.5) {
                fireQuartile(2)
            } else if (quartile == 0.75) {
                fireQuartile(3)
            }
        }

    private val adSkippedEvent: EventListener<PlayerEvent.AdSkipped> =
        EventListener<PlayerEvent.AdSkipped> {
            fireSkip()
        }

    private val adFinishedEvent: EventListener<PlayerEvent.AdFinished> =
        EventListener<PlayerEvent.AdFinished> {
            fireStop()
        }

    private val adBreakFinishedEvent: EventListener<PlayerEvent.AdBreakFinished> =
        EventListener<PlayerEvent.AdBreakFinished> {
            fireAdBreakStop()
        }

    /**
     * Set from the event's client type on ad start and reset to null on break start; only this
     * class can write it.
     */
    var adProvider: String? = null
        private set

    // Registered only after the listeners above have been created
    init {
        registerListeners()
    }

    // Only a post-roll can be told apart, from the video adapter's pending stop
    override fun getPosition(): AdPosition {
        // A missing video adapter or flag counts as not post-roll and gives UNKNOWN.
        return if (getVideoAdapter()?.getSendStopOnPostRoll()?.get() == true) {
            AdPosition.POST
        } else AdPosition.UNKNOWN
    }

    override fun getTitle(): String? {
        try {
            // If the IMA classes are absent at runtime, reading or checking the ad data can throw,
            // and the title then falls through to the parent.
            val ad = currentAd?.data
            if (ad is ImaAdData) {
                return ad.adTitle
            }
        } catch (ignored: ClassNotFoundException) {
            // Not using IMA
        } catch (ignored: NoClassDefFoundError) {
            // Not using IMA
        }
        return super.getTitle()
    }

    override fun getResource(): String? {
        return currentAd?.mediaFileUrl
    }

    override fun getDuration(): Double? {
        // While the player reports an ad playing, its duration is the ad's; otherwise the parent's
        // value is used.
        return if (getPlayer()?.isAd == true) {
            getPlayer()?.duration
        } else super.getDuration()
    }

    override fun fireStop(params: MutableMap<String?, String?>?) {
        // A null map is replaced with a new one, so the playhead can still be added.
        val newParams = params ?: mutableMapOf()

        // The playhead comes from the video adapter's player adapter; if any step in that chain is
        // null, the key is left out.
        getVideoAdapter()?.getPlayerAdapter()?.getPlayhead()?.toString()?.let {
            newParams["playhead"] = it
        }
        super.fireStop(newParams)
        adPosition = null
    }

    override fun getPlayerName(): String {
        return "Bitmovin"
    }

    override fun getPlayhead(): Double? {
        // Null only when no player is attached.
        return getPlayer()?.currentTime
    }
}
