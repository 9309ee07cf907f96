package solutions.safemate.safematetracker

import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import standin.DeviceApiServer
import java.time.Duration

/** The stand-in servers, started once for the test run, with the app's settings pointing at them. */
object StandIns {
    val deviceApi: DeviceApiServer by lazy {
        DeviceApiServer().also { System.setProperty("device.api.url", it.start()) }
    }

    /** Runs block while the device API answers every call with the given response. */
    fun <T> deviceApiAnswering(response: MockResponse, block: () -> T): T {
        deviceApi.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = response
        }
        try {
            return block()
        } finally {
            deviceApi.server.dispatcher = deviceApi
        }
    }
}

/** Runs the main looper, as the app's host would, until condition holds. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
}
