/*
 * Adapts WebRTC data-channel events to caller-supplied lambdas, and converts between strings and
 * UTF-8 byte buffers. State changes are logged at debug level, then forwarded; incoming message
 * buffers go straight to the message callback; buffered-amount changes are ignored.
 */
package io.evbenor.callstats.tests.observers

import io.evbenor.callstats.utils.DependencyProvider
import io.evbenor.callstats.utils.Logger
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import org.webrtc.DataChannel

class CustomDataChannelObserver(
    provider: DependencyProvider,
    private val onStateChangeCallback: (() -> Unit)?,
    private val onMessageCallback: (buffer: DataChannel.Buffer) -> Unit
) : DataChannel.Observer {
    private val logger: Logger = provider.logger

    override fun onBufferedAmountChange(previousAmount: Long) {}
    override fun onStateChange() {
        logger.logDebug("State Change!")
        // The callback gets no arguments, so it must query the channel itself to learn the new
        // state.
        onStateChangeCallback?.invoke()
    }

    override fun onMessage(buffer: DataChannel.Buffer) {
        onMessageCallback(buffer)
    }
}

/**
 * If encoding throws, the stack trace is printed and null is returned instead of a buffer.
 */
fun strToBB(msg: String): ByteBuffer? {
    try {
        val charset = Charset.forName("UTF-8")
        val encoder = charset.newEncoder()
        return encoder.encode(CharBuffer.wrap(msg))
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

fun bbToStr(buffer: ByteBuffer): String {
    var data: String? = null
    try {
        // Decoding moves the position to the limit, so restoring it lets the caller read the same
        // bytes again; on failure an empty string is returned.
        val oldPosition = buffer.position()
        val charset = Charset.forName("UTF-8")
        val decoder = charset.newDecoder()
        data = decoder.decode(buffer).toString()
        buffer.position(oldPosition)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return data ?: ""
}
