// Stand-in for the video player SDK: not the real player. It renders nothing; the host raises
// the events that a playing player would, and sets the state that the adapters read.
package com.bitmovin.player.api

import com.bitmovin.player.api.event.Event
import com.bitmovin.player.api.event.EventListener
import com.bitmovin.player.api.source.Source

open class Player {
    private val listeners = mutableMapOf<Class<out Event>, MutableList<EventListener<*>>>()

    var isAd: Boolean = false
    var duration: Double = 0.0
    var currentTime: Double = 0.0
    var playbackSpeed: Float = 1f
    var isLive: Boolean = false
    var timeShift: Double = 0.0
    var droppedVideoFrames: Int = 0
    var source: Source? = null

    @Synchronized
    fun <E : Event> on(eventClass: Class<E>, listener: EventListener<in E>) {
        listeners.getOrPut(eventClass) { mutableListOf() }.add(listener)
    }

    @Synchronized
    fun <E : Event> off(eventClass: Class<E>, listener: EventListener<in E>) {
        listeners[eventClass]?.remove(listener)
    }

    /**
     * Hands [event] to each listener of its class, as the player does when something happens.
     */
    fun <E : Event> raise(event: E) {
        val targets = synchronized(this) { listeners[event.javaClass]?.toList().orEmpty() }
        @Suppress("UNCHECKED_CAST")
        targets.forEach { (it as EventListener<E>).onEvent(event) }
    }

    companion object {
        @JvmField
        val sdkVersion: String = "0.0.0-stand-in"
    }
}
