package solutions.safemate.safematetracker

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.navigation.NavController
import androidx.navigation.Navigation
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import solutions.safemate.safematetracker.core.Constants
import solutions.safemate.safematetracker.networkLayer.RetrofitClient
import standin.DeviceApiServer
import standin.ElsServer
import java.time.Duration

/** The stand-in servers, started once for the test run, with the app's settings pointing at them. */
object StandIns {
    val deviceApi: DeviceApiServer by lazy {
        DeviceApiServer().also { System.setProperty("device.api.url", it.start()) }
    }

    val els: ElsServer by lazy {
        ElsServer().start().also {
            System.setProperty("els.host", it.host)
            System.setProperty("els.port", it.httpPort.toString())
        }
    }

    /** Registers a device with this IMEI on the device API, active in organisation org-1 or not. */
    fun registerDevice(imei: String, active: Boolean): model.newDev.Device = runBlocking {
        deviceApi
        val api = RetrofitClient.instance.deviceRequests
        val device = api.createDevice(imei, model.newDev.Device.DeviceType.CONSUMER, model.newDev.Device.DeviceSpec.WATCH,
            "SafeMate", "PHONE : $imei").body()!!
        if (active) api.updateSosNumber(device.id, hashMapOf("active" to true, "orgId" to "org-1"))
        device
    }

    /** Runs block while the device API answers every call whose path ends with pathEnd (all by default) with the given response. */
    fun <T> deviceApiAnswering(response: MockResponse, pathEnd: String = "", block: () -> T): T {
        deviceApi.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.endsWith(pathEnd)) response else deviceApi.dispatch(request)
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

fun preferences(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SPKEY, Context.MODE_PRIVATE)

private var launched: ActivityController<MainActivity>? = null

/** Launches the app on a phone with this IMEI, against the device API stand-in. */
fun launchApp(imei: String): MainActivity {
    StandIns.deviceApi
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    shadowOf(controller.get().getSystemService(TelephonyManager::class.java)).setImei(imei)
    launched = controller
    return controller.setup().get()
}

/** Recreates the launched app's activity, as a rotation does. */
fun recreateApp(): MainActivity = launched!!.recreate().get()

/** Ends the launched app, whose receivers would otherwise outlive the test in LocalBroadcastManager. */
fun endApp() {
    launched?.pause()?.stop()?.destroy()
    launched = null
}

val MainActivity.navController: NavController
    get() = Navigation.findNavController(this, R.id.nav_host_fragment)

/** Waits for the splash to navigate on and gives where it went. */
fun MainActivity.destinationAfterSplash(): Int {
    waitUntil { navController.currentDestination?.id != R.id.splashScreenFragment }
    return navController.currentDestination!!.id
}
