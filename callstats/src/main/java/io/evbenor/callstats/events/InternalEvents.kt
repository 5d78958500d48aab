/*
 * Names the internal events that InternalEventsHandler callbacks subscribe to.
 */
package io.evbenor.callstats.events

enum class InternalEvents {
    PC_ON_ICE_CANDIDATE,
    PC_ON_DATA_CHANNEL,
    SDP_ON_CREATE_SUCCESS,
    DC_ON_STATE_CHANGE,
    DC_ON_MESSAGE,
    TEST_DONE,
    TEST_FAILED
}
