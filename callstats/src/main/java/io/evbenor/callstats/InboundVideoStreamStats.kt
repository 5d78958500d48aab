/*
 * Serializable record of one inbound video stream's decoding, frame and transport metrics. Every
 * field is nullable, and even counts are Double.
 */
package io.evbenor.callstats

import kotlinx.serialization.Serializable

/**
 * Any metric can be null when a report lacks it.
 */
@Serializable
data class InboundVideoStreamStats(
    val framesDecoded: Double?,
    val keyFramesDecoded: Double?,
    val framesReceived: Double?,
    val decoderImplementation: String?,
    val frameHeight: Double?,
    val frameWidth: Double?,
    val droppedFrames: Double?,
    val frameRateMean: Double?,
    val framesDropped: Double?,
    val framesPerSecond: Double?,
    val firCount: Double?,
    val bytesReceived: Double?,
    val packetsReceived: Double?,
    val packetsLost: Double?,
    val jitter: Double?,
    val nackCount: Double?,
)
