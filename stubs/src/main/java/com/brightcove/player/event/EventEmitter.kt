// Stand-in for the player SDK's event bus (com.brightcove.player.event): listeners are called in the
// order they were added, "*" listeners get every event, and a once listener only the first of its type.
package com.brightcove.player.event

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class Event(val type: String, val properties: Map<String, Any?>)

fun interface EventListener {
    fun processEvent(event: Event)
}

class EventEmitter {
    private class Registration(val type: String, val token: Int, val listener: EventListener, val once: Boolean)

    private val registrations = CopyOnWriteArrayList<Registration>()
    private val lastToken = AtomicInteger()

    /** Adds [listener] for events of [type] ("*" for all) and returns the token that [off] takes. */
    fun on(type: String, listener: EventListener) = add(type, listener, false)

    fun once(type: String, listener: EventListener) = add(type, listener, true)

    private fun add(type: String, listener: EventListener, once: Boolean): Int {
        val token = lastToken.incrementAndGet()
        registrations += Registration(type, token, listener, once)
        return token
    }

    fun off(type: String, token: Int) {
        registrations.removeIf { it.type == type && it.token == token }
    }

    fun emit(type: String, properties: Map<String, Any?> = emptyMap()) {
        val event = Event(type, properties)
        for (registration in registrations) {
            if (registration.type != type && registration.type != "*") continue
            if (registration.once && !registrations.remove(registration)) continue
            registration.listener.processEvent(event)
        }
    }
}
