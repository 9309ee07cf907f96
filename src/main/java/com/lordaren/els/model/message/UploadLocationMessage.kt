/*
 * Holds one location upload (coordinates, timestamp and sorted properties) and serialises it into
 * a Netty buffer. Service name, TTL and success criteria are read from fixed property keys on
 * every access. The location is built once, on first access. toBytes writes a header (message
 * count, a zero byte, the payload length, type 1), then the two coordinates, the timestamp and the
 * encoded properties. It calls MessageUtil.compress when the packet would exceed
 * MAX_UDP_PAYLOAD_BYTES.
 */
package com.lordaren.els.model.message

import com.lordaren.els.model.Constant
import com.lordaren.els.model.LocationWithProps
import com.lordaren.els.model.Primitive
import com.lordaren.els.model.SuccessCriteria
import com.lordaren.els.model.util.MessageUtil

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled

import java.util.SortedMap

@Suppress("MemberVisibilityCanBePrivate", "unused")
open class UploadLocationMessage(
    var messageCount: Long, val lat: Double, val lng: Double, timestampSeconds: Long?, properties: SortedMap<String, Primitive>
) : BinaryMessage {
    var properties: SortedMap<String, Primitive> = properties
        private set
    /**
     * A null timestamp is stored as 0.
     */
    var timestamp: Long = timestampSeconds ?: 0
        private set
    val location: LocationWithProps by lazy { LocationWithProps(
        lat,
        lng,
        timestamp,
        this.properties
    ) }
    /**
     * Throws if the key is absent or its value is not a String.
     */
    val service: String
        get() = properties[Constant.KEY_SERVICE_NAME]?.value as? String ?: throw IllegalStateException("Missing service property")
    /**
     * Only a Long value counts, so a TTL stored as Int reads as null.
     */
    val ttlSeconds: Long?
        get() = properties[Constant.KEY_TTL]?.value as? Long
    val successCriteria: SuccessCriteria?
        get() = (properties[Constant.KEY_SUCCESS_CRITERIA]?.value as? String)?.let { SuccessCriteria.valueOf(it) }

    override fun toBytes(): ByteBuf {
        return toBytes(0)
    }

    /**
     * offsetBytes is not written. It only adds to the initial capacity and to the size that is
     * compared with the compression threshold.
     */
    fun toBytes(offsetBytes: Int): ByteBuf {
        val props = MessageUtil.fromProps(properties)

        // Example: 10 property bytes give 16+8+10 = 34, so the packet is 8+1+2+2+34 = 47 bytes.
        val payloadLength =
            16 + // location data
                    8 + // timestamp
                    props.size
        val packetLength = Long.SIZE_BYTES + Byte.SIZE_BYTES + Short.SIZE_BYTES +
                Short.SIZE_BYTES + payloadLength + offsetBytes
        // The buffer starts at packetLength bytes and cannot grow past the decompressed maximum.
        val b = Unpooled.buffer(packetLength, Constant.MAX_UDP_DECOMPRESSED_PAYLOAD_BYTES)
        b.writeLong(messageCount)
        b.writeByte(0)
        b.writeShort(payloadLength)
        b.writeShort(1)
        b.writeDouble(lat)
        b.writeDouble(lng)
        b.writeLong(timestamp)

        if (props.isNotEmpty()) b.writeBytes(props)

        // packets above this size get compressed
        if (packetLength > Constant.MAX_UDP_PAYLOAD_BYTES) {
            MessageUtil.compress(
                packetLength,
                1,
                b,
                messageCount,
                1,
                offsetBytes
            )
        }

        return b
    }
}
