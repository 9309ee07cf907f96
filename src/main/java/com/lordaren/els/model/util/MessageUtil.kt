package com.lordaren.els.model.util

import com.lordaren.els.model.Constant
import com.lordaren.els.model.Primitive
import com.lordaren.els.model.SuccessCriteria
import com.lordaren.els.model.message.UploadLocationMessage
import io.netty.buffer.ByteBuf
import java.util.SortedMap
import java.util.zip.Deflater

object MessageUtil {

    /**
     * An empty map gives zero bytes rather than "{}".
     */
    @JvmStatic
    fun fromProps(properties: Map<String, Primitive>): ByteArray =
            if (properties.isEmpty()) ByteArray(0)
            else Serializer.toJson(properties).toByteArray()

    /**
     * Creates a properties map including the most basic properties.
     *
     * @param serviceName The service that sent the message.
     * @param ttlSeconds Time-Not-Updated.
     * @param properties The base properties map.
     * @return A properties map including default properties.
     */
    @JvmStatic
    fun defaultArgsProperties(
            serviceName: String,
            ttlSeconds: Long?,
            successCriteria: SuccessCriteria?,
            properties: Map<String, Primitive>
    ): SortedMap<String, Primitive> {
        // An input that is already a SortedMap is modified in place, so the caller's map gains
        // these keys. Any other map is copied into a new sorted map first.
        val toReturn = if (properties is SortedMap<String, Primitive>) properties
        else properties.toSortedMap()

        return toReturn.apply {
            // These keys replace any entries of the same name already in properties.
            put(Constant.KEY_SERVICE_NAME, Primitive(serviceName))
            successCriteria?.let { put(Constant.KEY_SUCCESS_CRITERIA, Primitive(it.name)) }
            ttlSeconds?.let { put(Constant.KEY_TTL, Primitive(it)) }
        }
    }

    /**
     * Creates an UploadLocationMessage with the most basic properties. Save time when needed.
     *
     * @param serviceName The service that sent the message.
     * @param lat
     * @param lng
     * @param ttlSeconds Time-Not-Updated (also known as Time-To-Live)
     * @param properties Base properties to be included in the message.
     * @return A complete UploadLocationMessage.
     */
    @JvmStatic
    fun defaultArgsLocationMessage(serviceName: String,
                                   lat: Double,
                                   lng: Double,
                                   timestampSeconds: Long?,
                                   ttlSeconds: Long?,
                                   successCriteria: SuccessCriteria?,
                                   properties: Map<String, Primitive>): UploadLocationMessage =
            UploadLocationMessage(-1, lat, lng, timestampSeconds,
                    defaultArgsProperties(serviceName, ttlSeconds, successCriteria, properties))

    /**
     * The buffer must be backed by an array, with the uncompressed payload starting at offsetBytes
     * + 11 and ending at writerIndex. Afterwards writerIndex is offsetBytes + 11 + compressedSize.
     */
    @JvmStatic
    fun compress(size: Int, commandId: Short, buffer: ByteBuf, count: Long, flag: Byte, offsetBytes: Int) {
        val output = ByteArray(size) // Allocate max compressed bytes...
        val compressor = Deflater()
        // The 11 header bytes (count, flag, compressed length) precede the payload
        compressor.setInput(buffer.array(), offsetBytes + 2 + 8 + 1, buffer.writerIndex() - (offsetBytes + 2 + 8 + 1))
        compressor.finish()
        val compressedSize = compressor.deflate(output, 0, output.size)
        compressor.end()

        // With finish() already called, zero means deflate wrote nothing into output.
        if (compressedSize == 0) {
            throw RuntimeException("Compress failure...")

        }
        // With the 11 header bytes this caps the written region at offsetBytes + 519 bytes.
        if (compressedSize > Constant.MAX_UDP_PAYLOAD_BYTES) {
            throw RuntimeException("Payload too big, " +
                    "compressed payload = $compressedSize bytes, " +
                    "when max should be 508")
        }
        // The input has already been fully deflated into output, so the header and compressed
        // bytes can overwrite it in the buffer.
        buffer
                .writerIndex(offsetBytes)  // Set the indexes...
        buffer.writeLong(count)     // Count
        buffer.writeByte(flag.toInt())      // Flag
        buffer.writeShort(compressedSize) // Compressed bytes
        buffer.writeBytes(output, 0, compressedSize)  // Add compressed data
    }
}
