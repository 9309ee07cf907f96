package com.lordaren.els.client.message

import com.lordaren.els.model.Result
import com.lordaren.els.model.message.Message
import com.lordaren.els.model.message.MessageParser
import com.lordaren.els.model.message.UploadLocationMessage
import com.lordaren.els.model.message.WebSocketResultMessage

import io.netty.buffer.ByteBuf
import io.netty.util.CharsetUtil

class ClientMessageParser : MessageParser() {

    // This is where we parse various incoming message types into their respective formats
    // 8 bytes: double latitude
    // 8 bytes: double longitude
    // 8 bytes: long timestamp
    // remaining bytes: properties
    private fun buildUploadLocationMessage(messageCount: Long, buf: ByteBuf): UploadLocationMessage {
        // Fields are read in a fixed order from the buffer's reader index, so swapping these reads
        // would shift every later value; a buffer shorter than 24 bytes makes the reads throw.
        val lat = buf.readDouble()
        val lng = buf.readDouble()
        val timestamp: Long = buf.readLong()

        // Whatever bytes remain after the 24-byte header are treated as properties.
        val props = readPropsIfExists(buf)

        return UploadLocationMessage(messageCount, lat, lng, timestamp, props)
    }

    // Various messages that are just for a result code + optional message
    private fun buildWebSocketResultMessage(messageCount: Long, buf: ByteBuf): WebSocketResultMessage {
        // The first byte after the header is the result code; the rest of the buffer is the
        // optional text.
        val result = Result.fromResultCode(buf.readByte())

        var message: String? = null
        try {
            // Decodes all readable bytes as UTF-8; any failure leaves the message null instead of
            // failing the whole result.
            message = buf.toString(CharsetUtil.UTF_8)
        } catch (t: Throwable) { }

        return WebSocketResultMessage(messageCount, result, message)
    }

    /**
     * Only command ids 1 and 3 are handled here; any other id throws, so a new message type needs
     * a branch added.
     */
    override fun buildMessage(commandId: Int, messageCount: Long, buf: ByteBuf): Message {
        return when (commandId) {
            1 -> buildUploadLocationMessage(messageCount, buf)
            3 -> buildWebSocketResultMessage(messageCount, buf)

            else -> throw RuntimeException("Unsupported message type: $commandId")
        }
    }
}
