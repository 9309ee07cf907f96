/*
 * Wraps a Future so that a null result, or a get(timeout, unit) that times out, returns a fixed
 * default value instead. Cancellation and status calls pass straight through to the wrapped
 * future.
 */
package com.lordaren.els.client.transport

import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class FutureWrapper<T>(private val defaultValue : T, private val wrappedFuture: Future<T>) : Future<T> {


    override fun isDone(): Boolean {
        return wrappedFuture.isDone
    }

    override fun get(): T {
        // Interruption, cancellation and task failure still throw from the wrapped get, and only a
        // null result is replaced.
        return wrappedFuture.get() ?: defaultValue
    }

    override fun get(timeout: Long, unit: TimeUnit): T {
        try {
            // A timeout gives the default value, but the wrapped task is not cancelled and keeps
            // running.
            return wrappedFuture.get(timeout, unit) ?: defaultValue
        } catch (e: TimeoutException) {
            // Let's not make an exception for this, just return default value
            return defaultValue
        }
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        return wrappedFuture.cancel(mayInterruptIfRunning)
    }

    override fun isCancelled(): Boolean {
        return wrappedFuture.isCancelled
    }
}
