/*
 * Opens one OkHttp WebSocket to the configured server and pairs each request with its reply
 * through a shared message counter. Subscribe and unsubscribe go out as JSON text frames whose id
 * is the counter, and their text replies are put into wsResult under that id. Location uploads go
 * out as binary frames, and their binary acks are put into ackResult. Each request returns a
 * FutureWrapper whose task runs on Els.networkExecutor and blocks on take(counter) until the
 * matching reply arrives. Binary location pushes are passed to the handler stored for their
 * subscription id.
 */
package com.lordaren.els.client.transport

import com.lordaren.els.client.Els
import com.lordaren.els.client.message.ClientMessageParser
import com.lordaren.els.client.model.Subscription
import com.lordaren.els.client.spec.OnNewLocationHandler
import com.lordaren.els.model.Either
import com.lordaren.els.model.Filter
import com.lordaren.els.model.Primitive
import com.lordaren.els.model.Result
import com.lordaren.els.model.SuccessCriteria
import com.lordaren.els.model.message.EventMessage
import com.lordaren.els.model.message.SubscriptionMessage
import com.lordaren.els.model.message.UploadLocationMessage
import com.lordaren.els.model.message.WebSocketResultMessage
import com.lordaren.els.model.message.WebsocketMessage
import com.lordaren.els.model.util.MessageUtil
import com.lordaren.els.model.util.Serializer
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.thavam.util.concurrent.blockingMap.BlockingHashMap

/**
 * Single shared connection for the process; ws is null until connect() runs and again after
 * close() or a failure, and every send path checks it first.
 */
object ElsWebSocket : ConnectionSocket {
    private var ws : WebSocket? = null

    val baseUrl by lazy {
        val config = Els.elsConfig ?: throw IllegalStateException("ElsConfig not set, please call Els.setConfig()")
        val cleanedPath = config.httpPath.let {
            if ("" == it) it else "/${it}"
        }
        "http://${config.url}:${config.wsPort}$cleanedPath"
    }

    // Map<MessageId, WebsocketMessage>
    private val wsResult = BlockingHashMap<Long, WebsocketMessage>()

    // Map<SubscriptionId, handler>
    private val handlers = ConcurrentHashMap<Long, OnNewLocationHandler>()

    // Map<MessageId, MessageResult>
    private val ackResult = BlockingHashMap<Long, Result>()

    // Incremented counter for every sent message
    private val messageCounter = AtomicLong(1L)

    /**
     * Takes the next counter value and serializes payload to a JSON string. It wraps that string
     * with the counter and the event type, then sends the whole container as JSON text. The
     * returned counter is the key that the reply is later taken from wsResult by.
     */
    private fun send(ws: WebSocket, eventMessage: EventMessage, payload: Any?) : Long {
        val counter = messageCounter.getAndIncrement()
        val toSend = Serializer.gson.toJson(payload)
        val messageContainer = WebsocketMessage(counter, eventMessage, toSend)
        ws.send(Serializer.gson.toJson(messageContainer))
        return counter
    }

    /**
     * Sends the location as one binary frame and returns a future that waits for the binary ack
     * carrying the same counter value.
     */
    fun uploadLocation(serviceName: String, lat: Double, lng: Double,
                       timestampSeconds: Long?, ttlSeconds : Long?, successCriteria: SuccessCriteria?,
                       properties: Map<String, Primitive>): Future<Result> {
        checkNotNull(ws) { throw IllegalStateException("Not connected to websocket") }

        val locationMessage = MessageUtil.defaultArgsLocationMessage(
                serviceName,
                lat,
                lng,
                timestampSeconds,
                ttlSeconds,
                successCriteria,
                properties
        )

        // The counter is set before toBytes encodes the message, so the frame carries the value
        // that ackResult.take(counter) waits for.
        val counter = messageCounter.getAndIncrement()
        locationMessage.messageCount = counter

        val sendBuffer = locationMessage.toBytes().nioBuffer()
        println(sendBuffer)
        ws!!.send(ByteString.of(sendBuffer))

        // take blocks until onMessage puts an ack under this id. Unlike unsubscribe and subscribe,
        // no InterruptedException is caught here.
        val computation = Callable {
            ackResult.take(counter)
        }
        // A null task result, or a get(timeout, unit) that runs out, gives SERVICE_UNREACHABLE.
        return FutureWrapper<Result>(Result.SERVICE_UNREACHABLE, Els.networkExecutor.submit(computation))
    }

    override fun close() {
        // Code 1000 is the normal-closure status from the WebSocket standard. Clearing ws makes
        // later uploadLocation and unsubscribe calls throw, and makes subscribe connect again.
        ws?.close(1000, null)
        ws = null
    }

    override fun isConnected(): Boolean {
        // True as soon as connect() has assigned ws, before the handshake completes; close() and
        // onFailure clear ws.
        return ws != null
    }

    /**
     * Each call builds a new client and replaces ws. newWebSocket returns at once while the
     * handshake runs in the background, and OkHttp's threads call the listener below.
     */
    override fun connect() {
        val client = OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .pingInterval(30, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
        val request = Request.Builder()
                .url(baseUrl)
                .header("Accept-Encoding", "identity")
                .build()

        println("BASEURL: $baseUrl")

        ws = client.newWebSocket(request, object: WebSocketListener() {
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                // A dead socket is forgotten, so the next subscribe connects again.
                if (ws === webSocket) ws = null
                println("WebSocket Failed to Connect")
                t.printStackTrace()
            }
            // Text frames carry the replies to subscribe and unsubscribe. Each reply is stored by
            // id before its result is checked, so the waiting future is released on success and on
            // failure alike.
            override fun onMessage(webSocket: WebSocket, text: String) {
                println("NEW TEXT MSG CLIENT: $text")
                val message: WebsocketMessage = Serializer.gson.fromJson(text, WebsocketMessage::class.java)
                wsResult.put(message.id, message)
                if(message.result == Result.SUCCESS) {
                    // Any other event type passes through this when without action.
                    when (message.eventMessage) {
                        EventMessage.SUBSCRIBE -> println("SUBSCRIBE: ${message.payload}")
                        EventMessage.UNSUBSCRIBE -> println("UNSUBSCRIBE: ${message.payload}")
                        EventMessage.ERROR -> println("ERROR: ${message.payload}")
                    }
                } else {
                    System.err.println("Bad result: ${message.result.name}")
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // An empty frame has nothing to parse, so it is dropped before it reaches
                // ClientMessageParser.
                if(0 == bytes.size()) {
                    println("Empty websocket message, ignoring..")
                    return
                }
                println("NEW BINARY MSG CLIENT: $bytes")
                val parsed = ClientMessageParser().read(bytes.toByteArray())
                // A pushed location is routed by its messageCount, used here as the subscription
                // id that subscribe stored, and a location for an unknown id is dropped. A result
                // message releases the uploadLocation future waiting on its messageId.
                when(parsed) {
                    is UploadLocationMessage -> handlers[parsed.messageCount]?.onNewLocation(parsed.location)
                    is WebSocketResultMessage -> ackResult.put(parsed.messageId, parsed.result)
                    else -> System.err.println("UnexpectedMessageType: ${parsed::class.java.name}")
                }
            }
        })
    }

    /**
     * On reply, the payload text is copied into the Result's message field. An interrupt while
     * waiting yields SERVICE_UNREACHABLE.
     */
    fun unsubscribe(subscriptionId: Long): Future<Result> {
        checkNotNull(ws) { throw IllegalStateException("Not connected to websocket") }
        val counter = send(ws!!, EventMessage.UNSUBSCRIBE, subscriptionId)
        val computation = Callable {
            try {
                val resultMsg = wsResult.take(counter)
                val result = resultMsg.result
                result.message = resultMsg.payload
                result
            } catch (e: InterruptedException) {
                Result.SERVICE_UNREACHABLE
            }
        }
        return FutureWrapper<Result>(Result.SERVICE_UNREACHABLE, Els.networkExecutor.submit(computation))
    }

    /**
     * Connects first if ws is null, then sends the request without waiting for the handshake.
     */
    fun subscribe(serviceKey: String, serviceNames : Collection<String>, filter: Filter,
                  handler: OnNewLocationHandler) : Future<Either<Result, Subscription>>{
        if(null == ws || !isConnected()) {
            connect()
        }

        checkNotNull(ws) { throw IllegalStateException("Not connected to websocket") }
        val counter = send(ws!!, EventMessage.SUBSCRIBE, SubscriptionMessage(serviceKey, serviceNames, filter))

        val computation = Callable<Either<Result, Subscription>> {
            try {
                // The handler is stored only after a SUCCESS reply, so any location pushed before
                // that finds no handler.
                val wsMessage = wsResult.take(counter)
                if (wsMessage.result == Result.SUCCESS) {
                    // Subscription created
                    val payloadToLong = wsMessage.payload?.toLong()
                            ?: throw RuntimeException("Missing payload")
                    val subscription = Subscription(payloadToLong)
                    handlers[subscription.id] = handler
                    Either.Right(subscription)
                } else {
                    // Server rejected the subscription
                    val result = wsMessage.result
                    // The Left case carries the server's result as received.
                    Either.Left(result)
                }
            } catch (e: InterruptedException) {
                Either.Left(Result.SERVICE_UNREACHABLE)
            }
        }

        return FutureWrapper(Either.Left(Result.SERVICE_UNREACHABLE), Els.networkExecutor.submit(computation))
    }
}
