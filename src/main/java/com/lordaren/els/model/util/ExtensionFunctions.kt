/*
 * Wraps a Future so that each get call applies fn to the wrapped result, while the done, cancel
 * and cancelled checks pass straight through to the underlying Future.
 */
package com.lordaren.els.model.util

import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

fun <T, U> Future<T>.mapFuture(fn: (T) -> U): Future<U> {
    val self = this
    return object : Future<U> {

        override fun isDone() = self.isDone

        override fun get() = fn(self.get())

        override fun get(timeout: Long, unit: TimeUnit) = fn(self.get(timeout, unit))

        override fun cancel(mayInterruptIfRunning: Boolean) = self.cancel(mayInterruptIfRunning)

        override fun isCancelled() = self.isCancelled
    }
}
