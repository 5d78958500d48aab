/*
 * Keeps a list of callbacks for each event, each paired with a tag. Emit calls only those whose
 * tag equals the emitted tag, in registration order.
 */
package io.evbenor.callstats.events

import io.evbenor.callstats.utils.Logger

class InternalEventsHandler(private val logger: Logger) {
    private val eventsToFns: MutableMap<InternalEvents, MutableList<Pair<(Any) -> Unit, String?>>> = mutableMapOf()

    fun on(event: InternalEvents, callback: (Any) -> Unit, tag: String?) {
        if(eventsToFns.contains(event)) {
            eventsToFns[event]!!.add(Pair(callback, tag))
        } else {
            eventsToFns[event] = mutableListOf(Pair(callback, tag))
        }
    }

    fun emit(event: InternalEvents, data: Any, tag: String?) {
        if(eventsToFns.contains(event)) {
            eventsToFns[event]!!.forEach { (cb, t) ->
                if (t == tag) {
                    cb(data)
                }
            }
        } else {
            logger.log("Event $event not found")
        }
    }
}
