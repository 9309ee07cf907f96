/*
 * Data holder that pairs an id, a result and an event with an optional payload.
 */
package com.lordaren.els.model.message

import com.lordaren.els.model.Result

data class WebsocketMessage(
    val id: Long,
    val result: Result,
    val eventMessage: EventMessage,
    val payload: String? = null
) {
    /**
     * Sets result to SUCCESS and requires a non-null payload.
     */
    constructor(id: Long, eventMessage: EventMessage, payload: String) : this(
        id,
        Result.SUCCESS,
        eventMessage,
        payload
    )
}
