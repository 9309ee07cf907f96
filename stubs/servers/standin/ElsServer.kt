// Stand-in for the location service (ELS) server, which can't be had here. It does the real work
// in memory with the project's shared model classes: HTTP uploads, batches and trace queries and
// WebSocket subscriptions served by okhttp3's MockWebServer, and UDP uploads on a DatagramChannel.
// Run on its own: see the README.
package standin

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lordaren.els.model.Filter
import com.lordaren.els.model.Primitive
import com.lordaren.els.model.Result
import com.lordaren.els.model.message.EventMessage
import com.lordaren.els.model.message.HttpErrorMessage
import com.lordaren.els.model.message.Message
import com.lordaren.els.model.message.MessageParser
import com.lordaren.els.model.message.UploadLocationMessage
import com.lordaren.els.model.message.WebSocketResultMessage
import com.lordaren.els.model.message.WebsocketMessage
import com.lordaren.els.model.util.Serializer
import io.netty.buffer.ByteBuf
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.time.Instant
import java.time.OffsetDateTime
import java.util.SortedMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class ElsServer(private val httpPath: String = "trackerservice") : Dispatcher() {

    private val server = MockWebServer()
    private val udp: DatagramChannel = DatagramChannel.open()
    private val parser = ServerMessageParser()

    private class Stored(val message: UploadLocationMessage, val expiresAtSeconds: Long?)
    private class Subscriber(val socket: WebSocket, val services: Collection<String>, val filter: ReceivedFilter)

    private val stored = ArrayList<Stored>()
    private val subscribers = ConcurrentHashMap<Long, Subscriber>()
    private val subscriptionIds = AtomicLong(1)

    val host: String get() = server.hostName
    val httpPort: Int get() = server.port
    val udpPort: Int get() = (udp.localAddress as InetSocketAddress).port

    /** Starts HTTP and WebSocket on httpPort and UDP on udpPort, 0 for free ones. */
    fun start(httpPort: Int = 0, udpPort: Int = 0): ElsServer {
        server.dispatcher = this
        server.start(httpPort)
        udp.bind(InetSocketAddress(server.hostName, udpPort))
        thread(isDaemon = true, name = "ELS UDP") { serveUdp() }
        return this
    }

    /**
     * Keeps the location unless its TTL is 0 (no-persist), and pushes it to its subscribers. A
     * location sent without a timestamp (0) takes the server's time.
     */
    private fun receive(sent: UploadLocationMessage): Result {
        val message = if (sent.timestamp != 0L) sent
            else UploadLocationMessage(sent.messageCount, sent.lat, sent.lng, now(), sent.properties)
        val service = try {
            message.successCriteria
            message.service
        } catch (e: IllegalStateException) {
            return Result.MISSING_REQUIRED_PROPERTIES
        } catch (e: IllegalArgumentException) {
            return Result.INVALID_DATA_FORMAT
        }
        val ttl = message.ttlSeconds
        if (ttl != 0L) synchronized(stored) { stored.add(Stored(message, ttl?.let { now() + it })) }
        subscribers.forEach { (id, subscriber) ->
            if (service in subscriber.services && subscriber.filter.passes(message)) {
                val push = UploadLocationMessage(id, message.lat, message.lng, message.timestamp, message.properties)
                subscriber.socket.send(ByteString.of(push.toBytes().nioBuffer()))
            }
        }
        return Result.SUCCESS
    }

    private fun now() = Instant.now().epochSecond

    /*--------------------------------- HTTP and WebSocket ---------------------------------*/

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        if (request.getHeader("Upgrade") == "websocket") return MockResponse().withWebSocketUpgrade(WebSocketSession())
        return try {
            when ("${request.method} ${url.encodedPath()}") {
                "POST /$httpPath/location" -> answer(receive(UploadLocationMessage(-1,
                    url.queryParameter("lat")!!.toDouble(), url.queryParameter("lng")!!.toDouble(),
                    url.queryParameter("unix_time")?.toLong() ?: 0,
                    MessageParser.readJsonPropsIfExists(request.body.readUtf8()))))
                "POST /$httpPath/batch" -> answer(receiveBatch(request.body.readUtf8()))
                "GET /$httpPath/trace" -> trace(request)
                else -> MockResponse().setResponseCode(404)
            }
        } catch (e: RuntimeException) {
            answer(Result.INVALID_DATA_FORMAT, e.toString())
        }
    }

    private fun answer(result: Result, msg: String? = null): MockResponse {
        if (result == Result.SUCCESS) return MockResponse()
        val code = if (result == Result.INTERNAL_SERVER_ERROR) 500 else 400
        return MockResponse().setResponseCode(code).setBody(Serializer.gson.toJson(HttpErrorMessage(result, msg ?: result.name)))
    }

    /** The body HttpSocket.batchLocations writes: a JSON list of locations and the properties, both as strings. */
    private fun receiveBatch(body: String): Result {
        val wrapper = Serializer.gson.fromJson(body, JsonObject::class.java)
        val properties = MessageParser.readJsonPropsIfExists(wrapper.get("properties").asString)
        val locations: List<JsonObject> = Serializer.gson.fromJson(wrapper.get("locations").asString,
            object : TypeToken<List<JsonObject>>() {}.type)
        if (!properties.containsKey("service")) return Result.MISSING_REQUIRED_PROPERTIES
        for (location in locations) {
            receive(UploadLocationMessage(-1, location.get("lat").asDouble, location.get("lng").asDouble,
                location.get("timestamp").asLong, properties))
        }
        return Result.SUCCESS
    }

    private fun trace(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val service = url.queryParameter("service") ?: return answer(Result.MISSING_REQUIRED_PROPERTIES)
        val (from, to) = try {
            url.queryParameter("unix_from")?.let { it.toLong() to url.queryParameter("unix_to")?.toLong() }
                ?: url.queryParameter("iso8601_from")?.let { seconds(it) to url.queryParameter("iso8601_to")?.let(::seconds) }
                ?: return answer(Result.INVALID_TIMESTAMP)
        } catch (e: RuntimeException) {
            return answer(Result.INVALID_TIMESTAMP)
        }
        val filter = url.queryParameter("filter_json")?.let { Serializer.gson.fromJson(it, ReceivedFilter::class.java) } ?: ReceivedFilter()
        val now = now()
        var found = synchronized(stored) { stored.toList() }
            .filter { it.expiresAtSeconds == null || it.expiresAtSeconds > now }
            .map { it.message }
            .filter { it.service == service && it.timestamp >= from && (to == null || it.timestamp <= to) && filter.passes(it) }
            .sortedBy { it.timestamp }
        url.queryParameter("maxPoints")?.let { found = found.takeLast(it.toInt()) }
        url.queryParameter("maxPointsEarliest")?.let { found = found.take(it.toInt()) }
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(Serializer.gson.toJson(found.map { it.location }))
    }

    private fun seconds(iso8601: String) = OffsetDateTime.parse(iso8601).toEpochSecond()

    /** One client's WebSocket: subscriptions as text messages, uploads as binary ones. */
    private inner class WebSocketSession : WebSocketListener() {
        private val mine = ArrayList<Long>()

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = Serializer.gson.fromJson(text, WebsocketMessage::class.java)
            val reply = when (message.eventMessage) {
                EventMessage.SUBSCRIBE -> {
                    val subscription = Serializer.gson.fromJson(message.payload, JsonObject::class.java)
                    val services: List<String> = Serializer.gson.fromJson(subscription.get("serviceNames"),
                        object : TypeToken<List<String>>() {}.type)
                    val filter = Serializer.gson.fromJson(subscription.get("filter"), ReceivedFilter::class.java)
                    val id = subscriptionIds.getAndIncrement()
                    subscribers[id] = Subscriber(webSocket, services, filter)
                    synchronized(mine) { mine.add(id) }
                    WebsocketMessage(message.id, Result.SUCCESS, EventMessage.SUBSCRIBE, id.toString())
                }
                EventMessage.UNSUBSCRIBE -> {
                    val id = message.payload!!.toLong()
                    val removed = synchronized(mine) { mine.remove(id) } && subscribers.remove(id) != null
                    WebsocketMessage(message.id, if (removed) Result.SUCCESS else Result.DATA_DOES_NOT_EXIST,
                        EventMessage.UNSUBSCRIBE, id.toString())
                }
                else -> WebsocketMessage(message.id, Result.INVALID_DATA_FORMAT, EventMessage.ERROR, message.payload)
            }
            webSocket.send(Serializer.gson.toJson(reply))
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val message = parser.read(bytes.toByteArray()) as UploadLocationMessage
            val ack = WebSocketResultMessage(message.messageCount, receive(message), null)
            webSocket.send(ByteString.of(ack.toBytes().nioBuffer()))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget()

        private fun forget() = synchronized(mine) { mine.forEach { subscribers.remove(it) } }
    }

    /*---------------------------------------- UDP ----------------------------------------*/

    /** Each datagram is one upload or one batch; the answer is its result code, one byte. */
    private fun serveUdp() {
        val buffer = ByteBuffer.allocate(65535)
        while (true) {
            buffer.clear()
            val sender: SocketAddress = udp.receive(buffer)
            val result = try {
                when (val message = parser.read(buffer.array().copyOf(buffer.position()))) {
                    is UploadLocationMessage -> receive(message)
                    is Batch -> message.locations.map { receive(it) }.firstOrNull { it != Result.SUCCESS } ?: Result.SUCCESS
                    else -> Result.INVALID_DATA_FORMAT
                }
            } catch (e: RuntimeException) {
                Result.INVALID_DATA_FORMAT
            }
            udp.send(ByteBuffer.wrap(byteArrayOf(result.resultCode)), sender)
        }
    }

    private class Batch(val locations: List<UploadLocationMessage>) : Message

    /** Reads what the clients send: command 1, UploadLocationMessage; 2, UploadBatchLocationMessage. */
    private class ServerMessageParser : MessageParser() {
        override fun buildMessage(messageCode: Int, messageId: Long, data: ByteBuf): Message = when (messageCode) {
            1 -> UploadLocationMessage(messageId, data.readDouble(), data.readDouble(), data.readLong(), readPropsIfExists(data))
            2 -> {
                val count = data.readUnsignedShort()
                val baseSeconds = data.readLong()
                val locations = (1..count).map { Triple(data.readDouble(), data.readDouble(), data.readLong()) }
                val properties: SortedMap<String, Primitive> = readPropsIfExists(data)
                Batch(locations.map { (lat, lng, offset) -> UploadLocationMessage(messageId, lat, lng, baseSeconds + offset, properties) })
            }
            else -> throw IllegalArgumentException("Unsupported message type: $messageCode")
        }
    }

    /** A client's Filter read back from JSON, in which Gson reads every number as a Double. */
    class ReceivedFilter : Filter() {
        fun passes(message: UploadLocationMessage): Boolean {
            inFilters.replaceAll { _, values -> values.map { if (it is Double && it == Math.floor(it)) it.toLong() else it } }
            return pass(message.lat, message.lng, message.properties) && getSortedEqFilters().all { (key, wanted) ->
                val value = message.properties[key]
                value != null && if (value.isNumber && wanted.isNumber) value.asDouble() == wanted.asDouble() else value.value == wanted.value
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val els = ElsServer(args.getOrNull(2) ?: "trackerservice")
                .start(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.toInt() ?: 0)
            println("ELS stand-in: HTTP and WebSocket at http://${els.host}:${els.httpPort}/${els.httpPath}, UDP on port ${els.udpPort}")
        }
    }
}
