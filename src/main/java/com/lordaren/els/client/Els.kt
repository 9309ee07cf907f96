/*
 * Process-wide holder for the client configuration, a lazily built OkHttpClient and a
 * single-thread executor for network work.
 */
package com.lordaren.els.client

import okhttp3.OkHttpClient
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Els {
    private var _elsConfig: ElsConfig? = null
    var elsConfig: ElsConfig?
        get() = _elsConfig
        set(elsConfig) {
            // The configuration can be replaced but never reset to null.
            if (elsConfig == null) throw IllegalArgumentException()
            _elsConfig = elsConfig
        }
    val internalHttpClient: OkHttpClient by lazy { OkHttpClient() }
    var networkExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        private set
}
