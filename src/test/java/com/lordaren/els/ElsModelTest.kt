/*
 * Checks ELS model code without a server: the binary message encoding and ClientMessageParser,
 * property JSON, property filters and distance helpers, Either helpers, and the CollectionUtil and
 * Gzip utilities. The bytes helper encodes a message to an array and the parser reads it back, so
 * each round trip tests both directions.
 */
package com.lordaren.els

import com.lordaren.els.client.message.ClientMessageParser
import com.lordaren.els.model.Either
import com.lordaren.els.model.Filter
import com.lordaren.els.model.Primitive
import com.lordaren.els.model.Result
import com.lordaren.els.model.flatMap
import com.lordaren.els.model.fold
import com.lordaren.els.model.map
import com.lordaren.els.model.message.BinaryMessage
import com.lordaren.els.model.message.Message
import com.lordaren.els.model.message.MessageParser
import com.lordaren.els.model.message.UploadLocationMessage
import com.lordaren.els.model.message.WebSocketResultMessage
import com.lordaren.els.model.util.LocationUtil
import com.lordaren.els.model.util.Serializer
import com.lordaren.libs.CollectionUtil
import com.lordaren.libs.Gzip
import io.netty.buffer.ByteBuf
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.TreeMap

class ElsModelTest {

    /**
     * readBytes advances the reader index, so the encoded buffer is used up by this copy.
     */
    private fun bytes(message: BinaryMessage): ByteArray {
        val buffer = message.toBytes()
        return ByteArray(buffer.readableBytes()).also { buffer.readBytes(it) }
    }

    @Test
    fun binaryMessagesRoundTripCompressedOrNot() {
        // With 1 property the encoded size must not be below the sum on the next lines; with 60 it
        // must be, so only the larger set comes out shrunk.
        for (size in listOf(1, 60)) {
            val props = TreeMap((1..size).associate { "key$it" to Primitive("value number $it") })
            val sent = bytes(UploadLocationMessage(42, 51.5, -0.12, 1_600_000_000, props))
            assertEquals(size > 1, sent.size < 13 + 24 + Serializer.toJson(props).length)
            val read = ClientMessageParser().read(sent) as UploadLocationMessage
            assertEquals(listOf(42L, 51.5, -0.12, 1_600_000_000L), listOf(read.messageCount, read.lat, read.lng, read.timestamp))
            assertEquals(props.mapValues { it.value.value }, read.properties.mapValues { it.value.value })
        }
        val result = WebSocketResultMessage(9, Result.MISSING_REQUIRED_PROPERTIES, "no service")
        assertEquals(result, ClientMessageParser().read(bytes(result)))
        // Bytes the parser can't turn into a message throw rather than yield a result.
        assertThrows(RuntimeException::class.java) { ClientMessageParser().read(byteArrayOf(0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 7)) }

        // This parser keeps each buffer passed to buildMessage and then throws, so the test can
        // inspect that buffer after the failure.
        val handed = ArrayList<ByteBuf>()
        val failing = object : MessageParser() {
            override fun buildMessage(messageCode: Int, messageId: Long, data: ByteBuf): Message {
                handed.add(data)
                throw IndexOutOfBoundsException("body too short")
            }
        }
        val compressed = bytes(UploadLocationMessage(7, 1.0, 2.0, 3, TreeMap((1..60).associate { "key$it" to Primitive("value number $it") })))
        assertThrows(IndexOutOfBoundsException::class.java) { failing.read(compressed) }
        // A reference count of 0 means the buffer handed to buildMessage was released even though
        // buildMessage threw.
        assertEquals(0, handed.single().refCnt())
    }

    @Test
    fun propertiesToAndFromJson() {
        // One property of each kind: Long, String, Boolean and Double.
        val props = TreeMap(mapOf("a" to Primitive(1L), "b" to Primitive("x"), "c" to Primitive(true), "d" to Primitive(2.5)))
        val json = Serializer.toJson(props)
        // Keys come out in the TreeMap's sorted order, with numbers and booleans unquoted.
        assertEquals("""{"a":1,"b":"x","c":true,"d":2.5}""", json)
        assertEquals(listOf(1L, "x", true, 2.5), Serializer.fromJson(json).values.map { it.value })
        assertEquals("{}", Serializer.toJson(emptyMap()))
        // A string containing a double quote is refused, and nested objects can't be read back, so
        // property JSON stays flat.
        assertThrows(IllegalArgumentException::class.java) { Serializer.toJson(mapOf("q" to Primitive("say \"hi\""))) }
        assertThrows(RuntimeException::class.java) { Serializer.fromJson("""{"nested":{"a":1}}""") }
    }

    @Test
    fun filtersPassOnlyMatchingLocations() {
        // speed is an Int Primitive and fleet a Long; the filters below compare speed against both
        // Long and Double bounds.
        val props = mapOf("kind" to Primitive("car"), "speed" to Primitive(30), "fleet" to Primitive(7L))
        assertTrue(Filter().filterIn("kind", "car", "van").filterIn("fleet", 7L, 8L).pass(0.0, 0.0, props))
        assertFalse(Filter().filterIn("kind", "van").pass(0.0, 0.0, props))
        // A key missing from the properties fails the filter.
        assertFalse(Filter().filterIn("colour", "red").pass(0.0, 0.0, props))
        // Speed 30 lies strictly between 29 and 30.5. The next two lines show strict bounds
        // exclude 30 itself, while the OrEq forms include it.
        assertTrue(Filter().filterGreaterThan("speed", 29L).filterLessThan("speed", 30.5).pass(0.0, 0.0, props))
        assertFalse(Filter().filterGreaterThan("speed", 30L).pass(0.0, 0.0, props))
        assertFalse(Filter().filterLessThan("speed", 30L).pass(0.0, 0.0, props))
        assertTrue(Filter().filterGreaterThanOrEq("speed", 30L).filterLessThanOrEq("speed", 30.0).pass(0.0, 0.0, props))
        assertFalse(Filter().filterGreaterThanOrEq("speed", 30.5).pass(0.0, 0.0, props))
        assertFalse(Filter().filterLessThanOrEq("speed", 29L).pass(0.0, 0.0, props))
        // (0.01, 0) is about 1,106 m from (0, 0), so it is within 2,000 m and not further than
        // that.
        assertTrue(Filter().filterCloserThan(2_000.0, 0.01, 0.0).pass(0.0, 0.0, props))
        assertFalse(Filter().filterFurtherThan(2_000.0, 0.01, 0.0).pass(0.0, 0.0, props))
        assertEquals(111_195.0, LocationUtil.distanceFastLong(0.0, 0.0, 1.0, 0.0), 100.0)
        assertEquals(1_105.8, LocationUtil.distanceFastShort(0.0, 0.0, 0.01, 0.0), 1.0)
        // Identical points count as closer than 1,000 m.
        assertTrue(LocationUtil.closerThan(43.7, 7.25, 43.7, 7.25, 1_000.0))

        val merged = Filter().filterEq("kind", "car")
        // The sorted view is read before and(). The later read lists fleet then kind, so the merge
        // still shows in it.
        merged.getSortedEqFilters()
        merged.and(Filter().filterEq("fleet", 7L).filterGreaterThanOrEq("speed", 31L))
        assertEquals(listOf("fleet", "kind"), merged.getSortedEqFilters().keys.toList())
        // The merged filter also needs speed >= 31, which speed 30 fails.
        assertFalse(merged.pass(0.0, 0.0, props))
    }

    @Test
    fun eitherAndCollectionHelpers() {
        val right: Either<String, Int> = Either.Right(2)
        val left: Either<String, Int> = Either.Left("no")
        // map changes only a Right, flatMap can turn a Right into a Left, and fold applies the
        // function for whichever side is present.
        assertEquals(Either.Right(4), right.map { it * 2 })
        assertEquals(left, left.map { it * 2 })
        assertEquals(Either.Left("odd"), right.flatMap { if (it % 2 == 1) Either.Right(it) else Either.Left("odd") })
        assertEquals("no", left.fold({ it }, { it.toString() }))
        assertEquals("1, 2, 3", CollectionUtil.intercalate(", ", listOf(1, 2, 3)))
        assertEquals("[]", CollectionUtil.toString(emptyList<Int>()))
        // Repeated text compresses to fewer bytes and decompresses unchanged.
        val data = "location ".repeat(100).toByteArray()
        assertArrayEquals(data, Gzip.decompress(Gzip.compress(data)))
        assertTrue(Gzip.compress(data).size < data.size)
    }
}
