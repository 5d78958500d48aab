/*
 * Pairs a producer id with a peer id; both default to empty.
 */
package io.evbenor.callstats

data class ConsumerPeerIdValue(val producerId: String? = "", val peerId: String? = "")
