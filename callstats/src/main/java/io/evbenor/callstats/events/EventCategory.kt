package io.evbenor.callstats.events

/**
 * Two categories only; eventCategoryMap below maps an Event to its category.
 */
enum class EventCategory {
    MAJOR_EVENT, MINOR_EVENT
}

/**
 * Major events flush the stored chunk to the data sink at once; every other event is minor and
 * waits for the next flush.
 */
val eventCategoryMap: Map<Event, EventCategory> = Event.entries.associateWith { event ->
    when (event) {
        Event.CALL_JOIN_BEGIN,
        Event.TRANSPORT_CONNECTED,
        Event.PING_STAT,
        Event.DISCONNECT,
        Event.RECONNECT_ATTEMPT -> EventCategory.MAJOR_EVENT
        else -> EventCategory.MINOR_EVENT
    }
}
