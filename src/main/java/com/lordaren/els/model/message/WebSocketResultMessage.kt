package com.lordaren.els.model.message

import com.lordaren.els.model.Result

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled

data class WebSocketResultMessage(val messageId: Long, val result: Result, val msg: String?) : BinaryMessage {
    override fun toBytes(): ByteBuf {
        val b = Unpooled.buffer()
        // Kotlin's toByteArray encodes the message as UTF-8.
        val bytes = msg?.toByteArray()

        b.writeLong(messageId)
        b.writeByte(0)
        // The length covers the type short, the result byte and the text, e.g. "ok" gives 2+2+1 =
        // 5.
        b.writeShort((bytes?.size ?: 0) + Short.SIZE_BYTES + Byte.SIZE_BYTES)
        b.writeShort(3)
        b.writeByte(result.resultCode.toInt())

        if (bytes != null)
            b.writeBytes(bytes)

        return b
    }
}
