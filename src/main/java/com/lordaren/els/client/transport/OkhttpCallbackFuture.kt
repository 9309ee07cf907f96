/*
 * Bridges OkHttp's asynchronous Callback to a blocking Future. The HTTP client calls onResponse or
 * onFailure on its own thread, and get waits on syncObject until one of them marks the future
 * done. Subclasses supply convert to turn a response into the value. A failure, or a convert that
 * throws, leaves result null, so get returns the constructor's defaultValue.
 */
package com.lordaren.els.client.transport

import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal abstract class OkhttpCallbackFuture<T>(private val defaultValue: T) : Callback, Future<T> {

    private var done = false
    private val syncObject = Object()
    private var successful: Boolean = false
    /**
     * Null until convert returns a value.
     */
    private var result: T? = null

    @Throws(IOException::class)
    abstract fun convert(response: Response): T

    override fun isDone(): Boolean {
        return done
    }

    /**
     * The underlying call is never cancelled through this Future.
     */
    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        return false
    }

    override fun isCancelled(): Boolean {
        return false
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    override fun get(): T {
        synchronized(syncObject) {
            // a failed call never sets a result, so stop waiting once it is done
            while (result == null && !done) {
                syncObject.wait()
            }
        }
        return result ?: defaultValue
    }

    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    override operator fun get(timeout: Long, unit: TimeUnit): T {
        // The deadline is rechecked after each wake-up; once it passes, the current result or
        // defaultValue is returned instead of a TimeoutException.
        val timeoutMillis = unit.toMillis(timeout)
        val targetTime = System.currentTimeMillis() + timeoutMillis
        synchronized(syncObject) {
            while (result == null && !done && System.currentTimeMillis() < targetTime) {
                syncObject.wait(timeoutMillis)
            }
        }
        return result ?: defaultValue
    }

    override fun onFailure(call: Call, e: IOException) {
        successful = false
        done = true
        synchronized(syncObject) {
            syncObject.notify()
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // Records whether the status is 2xx.
        successful = 200 <= response.code() && 299 >= response.code()
        try {
            result = convert(response)
        } finally {
            // A failed convert still ends the wait, and the response releases its connection.
            response.close()
            done = true
            synchronized(syncObject) {
                syncObject.notify()
            }
        }
    }

}
