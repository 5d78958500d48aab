package io.evbenor.callstats.events

/**
 * Two categories only; nothing shown maps an Event to a category.
 */
enum class EventCategory {
    MAJOR_EVENT, MINOR_EVENT
}
