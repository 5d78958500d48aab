/*
 * Checks that InternalEventsHandler runs a callback only when both the event and the tag match its
 * registration.
 */
package io.evbenor.callstats.events

import io.evbenor.callstats.utils.Logger
import org.junit.Assert.assertEquals
import org.junit.Test

class InternalEventsHandlerTest {
    @Test
    fun aCallbackRunsOnlyForItsOwnEventAndTag() {
        val handler = InternalEventsHandler(Logger(false))
        val seen = mutableListOf<String>()
        handler.on(InternalEvents.DC_ON_MESSAGE, { seen += "message/pc1:$it" }, "pc1")
        handler.on(InternalEvents.DC_ON_MESSAGE, { seen += "message/untagged:$it" }, null)
        handler.on(InternalEvents.TEST_DONE, { seen += "done/pc1:$it" }, "pc1")

        handler.emit(InternalEvents.DC_ON_MESSAGE, "a", "pc1")
        handler.emit(InternalEvents.DC_ON_MESSAGE, "b", "pc2")
        handler.emit(InternalEvents.DC_ON_MESSAGE, "c", null)
        handler.emit(InternalEvents.TEST_FAILED, "d", "pc1")

        // Only a reaches the pc1 handler and only c the untagged one; b has no pc2 handler, and
        // TEST_FAILED has none at all, since the pc1 handler was registered for TEST_DONE.
        assertEquals(listOf("message/pc1:a", "message/untagged:c"), seen)
    }
}
