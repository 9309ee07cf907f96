/*
 * Wraps a subscription id; unsubscribe passes that id to ElsWebSocket and returns its pending
 * Result.
 */
package com.lordaren.els.client.model

import com.lordaren.els.client.transport.ElsWebSocket
import com.lordaren.els.model.Result

import java.util.concurrent.Future

class Subscription(val id: Long) {
    fun unsubscribe(): Future<Result> {
        return ElsWebSocket.unsubscribe(id)
    }
}
