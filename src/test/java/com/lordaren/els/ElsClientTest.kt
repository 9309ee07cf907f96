/*
 * Exercises the ELS client against an ElsServer that the companion init starts once per class:
 * HTTP uploads, batches from a list and from buffers, trace queries, a live subscription over the
 * WebSocket, and UDP uploads. The init points Els.elsConfig at that server only when no config is
 * set yet. Each test instance gets its own service name from nanoTime, so a trace returns only
 * that test's points. The helpers block up to five seconds on each future.
 */
package com.lordaren.els

import com.lordaren.els.client.BatchLocationBuffer
import com.lordaren.els.client.Els
import com.lordaren.els.client.ElsConfig
import com.lordaren.els.client.api.LocationUploader
import com.lordaren.els.client.api.SubscriptionBuilder
import com.lordaren.els.client.api.Sugar
import com.lordaren.els.client.api.TraceQueryBuilder
import com.lordaren.els.client.model.LocationWithTimestampOffset
import com.lordaren.els.client.transport.ElsWebSocket
import com.lordaren.els.client.transport.OkhttpCallbackFuture
import com.lordaren.els.client.transport.UDPSocket
import com.lordaren.els.model.Either
import com.lordaren.els.model.Filter
import com.lordaren.els.model.LocationWithProps
import com.lordaren.els.model.LocationWithTimestamp
import com.lordaren.els.model.Primitive
import com.lordaren.els.model.Result
import com.lordaren.els.model.SuccessCriteria
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.ElsServer
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The client library's jobs against the ELS stand-in. */
class ElsClientTest {

    private val service = "svc-${System.nanoTime()}"
    /**
     * now is fixed per instance, so uploaded timestamps and the default trace window of now - 100
     * are measured from the same second.
     */
    private val now = Instant.now().epochSecond

    /**
     * When no configure block is given, the window starts 100 seconds back with no end. A Left
     * result fails the cast, so callers get a list only on success.
     */
    private fun trace(configure: TraceQueryBuilder.() -> Unit = { fromTimeWindow(now - 100) }): List<LocationWithProps> {
        val query = TraceQueryBuilder().apply { forService(service) }.apply(configure)
        return (query.query().get(5, TimeUnit.SECONDS) as Either.Right).right
    }

    /**
     * Props must be Long or String: Long values use the Long overload, and anything else is cast
     * to String, which throws for other types.
     */
    private fun upload(lat: Double, lng: Double, timestamp: Long = now, props: Map<String, Any> = emptyMap()): Result {
        val uploader = LocationUploader().setService(service).setLocation(lat, lng).setTimestamp(timestamp)
        props.forEach { (key, value) -> if (value is Long) uploader.withProperty(key, value) else uploader.withProperty(key, value as String) }
        return uploader.upload().get(5, TimeUnit.SECONDS)
    }

    @Test
    fun singleUploadIsStoredWithItsProperties() {
        // One point five seconds before now, with a String and a Long property; the trace must
        // hold exactly this point.
        assertEquals(Result.SUCCESS, upload(10.0, 20.0, now - 5, mapOf("imei" to "123", "speed" to 7L)))
        val stored = trace().single()
        assertEquals(10.0, stored.lat, 0.0)
        assertEquals(now - 5, stored.timestampSeconds)
        assertEquals("123", stored.getPropertyString("imei"))

        val uploader = LocationUploader().setService(service).setSuccessCriteria(SuccessCriteria.ALL)
        assertEquals(Result.SUCCESS, (uploader as LocationUploader).setLocation(1.0, 1.0).upload().get(5, TimeUnit.SECONDS))
        // noPersist reports SUCCESS, but the next trace shows that point (lat 2.0) was never
        // stored; only 10.0 and 1.0 are there.
        assertEquals(Result.SUCCESS, LocationUploader().setService(service).noPersist().setLocation(2.0, 2.0).upload().get(5, TimeUnit.SECONDS))
        assertEquals(listOf(10.0, 1.0), trace().map { it.lat })
    }

    @Test
    fun uploadErrorsAreReported() {
        // Missing fields make upload() throw at once rather than fail the future. The message
        // names every missing field: latitude, longitude, then service.
        val missing = assertThrows(IllegalStateException::class.java) { LocationUploader().setLocation(1.0, 2.0).upload() }
        assertEquals("Service is null", missing.message)
        val none = assertThrows(IllegalStateException::class.java) { LocationUploader().upload() }
        assertEquals("Latitude is null, Longitude is null, Service is null", none.message)
        // An s_crit value the server doesn't accept comes back as INVALID_DATA_FORMAT in the
        // future, not as an exception.
        val refused = LocationUploader().setService(service).withProperty("s_crit", "SOMETIMES").setLocation(1.0, 2.0)
            .upload().get(5, TimeUnit.SECONDS)
        assertEquals(Result.INVALID_DATA_FORMAT, refused)

        // MockWebServer serves one body. The callback's convert throws, which must complete the
        // future with the default given to its constructor, SERVICE_UNREACHABLE.
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("not the json asked for")) }
        val client = OkHttpClient()
        val unreadable = object : OkhttpCallbackFuture<Result>(Result.SERVICE_UNREACHABLE) {
            override fun convert(response: Response): Result = throw IOException("unreadable body")
        }
        client.newCall(Request.Builder().url(server.url("/")).build()).enqueue(unreadable)
        assertEquals(Result.SERVICE_UNREACHABLE, unreadable.get(5, TimeUnit.SECONDS))
        assertTrue(unreadable.isDone)
        // One idle pooled connection shows the response was closed and the connection returned,
        // even though convert threw.
        assertEquals(1, client.connectionPool().idleConnectionCount())
        server.shutdown()
    }

    @Test
    fun batchesFromAListAndAFileBuffer() {
        val list = listOf(LocationWithTimestamp(1.0, 1.0, now - 3), LocationWithTimestamp(2.0, 2.0, now - 2))
        assertEquals(Result.SUCCESS, LocationUploader().setService(service).setLocations(list).upload().get(5, TimeUnit.SECONDS))

        // deleteOnExit removes the temp file when the JVM ends.
        val buffer = BatchLocationBuffer(File.createTempFile("batch", ".bin").apply { deleteOnExit() })
        buffer.addLocation(3.0, 3.0)
        // Even though it is given timestamp 0, this point appears in the trace window that starts
        // at now - 100.
        buffer.addLocation(LocationWithTimestamp(4.0, 4.0, 0))
        assertEquals(2, buffer.size())
        assertEquals(Result.SUCCESS, LocationUploader().setService(service).setLocations(buffer).upload().get(5, TimeUnit.SECONDS))
        // Both batches go to the same service, so one trace returns all four points in the
        // asserted order.
        assertEquals(listOf(1.0, 2.0, 3.0, 4.0), trace().map { it.lat })
        buffer.clear()
        assertEquals(0, buffer.size())

        // The buffer built without a file is iterable, so map reads back each point's lat and lng.
        val memory = BatchLocationBuffer()
        memory.addLocation(5.0, 6.0)
        assertEquals(listOf(5.0 to 6.0), memory.map { it.lat to it.lng })
        memory.clear()
        assertEquals(0, memory.size())
    }

    @Test
    fun traceQueriesWindowsLimitsAndFilters() {
        // Five points, i = 1..5, each at now - 100 + i with lat i and n = i; kind is even for 2
        // and 4 and odd for the rest. So point 2 is at now - 98 and point 5 at now - 95.
        for (i in 1..5) upload(i.toDouble(), 0.0, now - 100 + i, mapOf("kind" to if (i % 2 == 0) "even" else "odd", "n" to i.toLong()))
        // The window from now - 98 to now - 97 returns points 2 and 3, so both ends are inclusive.
        assertEquals(listOf(2.0, 3.0), trace { fromTimeWindow(now - 98, now - 97) }.map { it.lat })
        // ISO strings work too: a window from now - 96 gives points 4 and 5.
        assertEquals(listOf(4.0, 5.0), trace { fromTimeWindow(iso(now - 96)) }.map { it.lat })
        // maxPoints(2) keeps the latest two (4 and 5), while maxPointsEarliest(2) keeps the first
        // two (1 and 2); both lists come back oldest first.
        assertEquals(listOf(4.0, 5.0), trace { fromTimeWindow(now - 100).maxPoints(2) }.map { it.lat })
        assertEquals(listOf(1.0, 2.0), trace { fromTimeWindow(iso(now - 100), iso(now)).maxPointsEarliest(2) }.map { it.lat })
        assertEquals(listOf(2.0, 4.0), trace { fromTimeWindow(now - 100).setFilter(Filter().filterEq("kind", "even")) }.map { it.lat })
        assertEquals(listOf(4L, 5L), trace { fromTimeWindow(now - 100).setFilter(Filter().filterGreaterThanOrEq("n", 4L)) }.map { it.getPropertyLong("n") })
        // Taking one degree of latitude as about 111 km, the points at lat 1 and lat 2 are 0.5
        // degree (about 56 km) from (1.5, 0). Lat 3 is 1.5 degrees away (about 167 km), outside
        // 100 km.
        assertEquals(listOf(1.0, 2.0), trace { fromTimeWindow(now - 100).setFilter(Filter().filterCloserThan(100_000.0, 1.5, 0.0)) }.map { it.lat })
        // A window string that isn't a timestamp comes back as Left(INVALID_TIMESTAMP) through the
        // future.
        val badWindow = TraceQueryBuilder().forService(service).fromTimeWindow("yesterday").query().get(5, TimeUnit.SECONDS)
        assertEquals(Either.Left(Result.INVALID_TIMESTAMP), badWindow)

        // getLatestLocation returns the newest point (lat 5), or Left(DATA_DOES_NOT_EXIST) when
        // the filter matches nothing.
        assertEquals(5.0, (Sugar.getLatestLocation(service, Filter()).get(5, TimeUnit.SECONDS) as Either.Right).right.lat, 0.0)
        val none = Sugar.getLatestLocation(service, Filter().filterEq("kind", "none")).get(5, TimeUnit.SECONDS)
        assertEquals(Either.Left(Result.DATA_DOES_NOT_EXIST), none)
    }

    private fun iso(seconds: Long) = Instant.ofEpochSecond(seconds).toString()

    @Test
    fun liveSubscriptionAndWebSocketUploads() {
        val received = LinkedBlockingQueue<LocationWithProps>()
        // Only points with n > 10 are pushed. The handler queues each one, so the test thread can
        // wait for it with a timeout.
        val subscribed = SubscriptionBuilder().forService(service).setServiceKey("key")
            .setFilter(Filter().filterGreaterThan("n", 10L))
            .setSubscriptionHandler { received.add(it) }
            .subscribe().get(5, TimeUnit.SECONDS)
        val subscription = (subscribed as Either.Right).right

        upload(1.0, 1.0, props = mapOf("n" to 5L))
        upload(2.0, 2.0, props = mapOf("n" to 50L))
        // The n = 5 upload is filtered out, so the first pushed point is lat 2.
        assertEquals(2.0, received.poll(5, TimeUnit.SECONDS)!!.lat, 0.0)

        // After unsubscribing, neither the HTTP upload nor the WebSocket upload is pushed, yet
        // both are stored, as the trace of four points shows.
        assertEquals(Result.SUCCESS, subscription.unsubscribe().get(5, TimeUnit.SECONDS))
        upload(3.0, 3.0, props = mapOf("n" to 60L))
        val overWebSocket = ElsWebSocket.uploadLocation(service, 4.0, 4.0, now, null, null, mapOf("n" to Primitive(70L)))
        assertEquals(Result.SUCCESS, overWebSocket.get(5, TimeUnit.SECONDS))
        // poll without a timeout returns at once, so this only shows nothing has arrived by this
        // point.
        assertNull(received.poll())
        assertEquals(listOf(1.0, 2.0, 3.0, 4.0), trace().map { it.lat })

        // The connection drops; the next subscribe connects again.
        (ElsWebSocket::class.java.getDeclaredField("ws").apply { isAccessible = true }.get(null) as WebSocket).cancel()
        // Waits up to five seconds, checking every 10 ms, for the client to see the cancelled
        // socket; otherwise it fails with "Still connected".
        val deadline = System.currentTimeMillis() + 5_000
        while (ElsWebSocket.isConnected()) {
            check(System.currentTimeMillis() < deadline) { "Still connected" }
            Thread.sleep(10)
        }
        val again = SubscriptionBuilder().forService(service).setServiceKey("key").setSubscriptionHandler { received.add(it) }
            .subscribe().get(5, TimeUnit.SECONDS)
        assertTrue(again is Either.Right)
    }

    @Test
    fun udpSingleAndCompressedBatchUploads() {
        // One single point, a 30-point batch with offsets and a 2-point batch with absolute times,
        // all tagged imei "udp": 33 points in total.
        val socket = UDPSocket()
        val props = mapOf("imei" to Primitive("udp"))
        assertEquals(Result.SUCCESS, socket.uploadLocation(service, 1.0, 2.0, null, null, null, props).get(5, TimeUnit.SECONDS))
        // The offsets 1..30 are added to the base now - 50, so the first batch point lands at now
        // - 49. Lats 10.001 to 10.030 keep every batch point above 10.
        val batch = (1..30).map { LocationWithTimestampOffset(10.0 + it / 1000.0, 20.0, it.toLong()) }
        assertEquals(Result.SUCCESS, socket.batchLocations(service, batch, now - 50, null, props).get(5, TimeUnit.SECONDS))
        val timed = listOf(LocationWithTimestamp(30.0, 0.0, now - 20), LocationWithTimestamp(31.0, 0.0, now - 10))
        assertEquals(Result.SUCCESS, socket.batchLocations(service, timed, null, props).get(5, TimeUnit.SECONDS))

        val stored = trace()
        assertEquals(33, stored.size)
        assertEquals(now - 49, stored.first { it.lat > 10 }.timestampSeconds)
        // Lat >= 30 picks out the two timed points, which keep their own timestamps.
        assertEquals(listOf(now - 20, now - 10), stored.filter { it.lat >= 30 }.map { it.timestampSeconds })
        assertTrue(stored.all { it.getPropertyString("imei") == "udp" })
    }

    companion object {
        /**
         * This runs once when the class loads, before any test. A config already set in this JVM
         * is kept, and its server is used.
         */
        init {
            val server = ElsServer().start()
            if (Els.elsConfig == null) Els.elsConfig = ElsConfig(server.host, "trackerservice", server.udpPort, server.httpPort)
        }
    }
}
