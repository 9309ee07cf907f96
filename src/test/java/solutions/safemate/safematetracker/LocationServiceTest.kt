/*
 * Runs LocationService under Robolectric. Fixes are fed through the shadow LocationManager, and
 * the ELS server behind StandIns.els is queried to confirm what was uploaded. One test follows a
 * fix into Variables, the broadcast and the upload, and checks that the request interval follows
 * Variables.uploadFrequency. The other starts tracking through BootUpReceiver with no IMEI in
 * Variables. Variables is global, so each test sets the values it depends on.
 */
package solutions.safemate.safematetracker

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lordaren.els.client.api.TraceQueryBuilder
import com.lordaren.els.model.Either
import com.lordaren.els.model.Filter
import com.lordaren.els.model.LocationWithProps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLocationManager
import solutions.safemate.safematetracker.core.Constants
import solutions.safemate.safematetracker.core.Variables
import solutions.safemate.safematetracker.utils.services.BootUpReceiver
import solutions.safemate.safematetracker.utils.services.LocationService
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {

    private val application by lazy { RuntimeEnvironment.getApplication() }
    private val imei = "imei-${System.nanoTime()}"

    @Before
    fun grantLocation() {
        StandIns.els
        // Fine location is granted so the shadow LocationManager accepts the service's GPS
        // request.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @Test
    fun fixesAreKeptBroadcastAndUploadedWithTheImeiAtTheSetFrequency() {
        Variables.DeviceInformation.imei = imei
        // A frequency of 3 seconds gives a request interval of 3000 ms.
        Variables.uploadFrequency = 3
        var broadcasts = 0
        LocalBroadcastManager.getInstance(application).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { broadcasts++ }
        }, IntentFilter(Constants.ACTION_LOCATION_BROADCAST))

        // create registers the frequency receiver, and startCommand makes the first GPS request.
        val controller = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        val locationManager = shadowOf(controller.get().getSystemService(LocationManager::class.java))
        assertEquals(3000L, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)
        // The second fix becomes current and the first previous, and each fix sends one broadcast.
        for ((lat, lng) in listOf(51.5 to -0.12, 51.6 to -0.13)) locationManager.fix(lat, lng)
        assertEquals(51.6, Variables.currentLocation!!.latitude, 0.0)
        assertEquals(51.5, Variables.previousLocation!!.latitude, 0.0)
        assertEquals(2, broadcasts)

        // The lats are sorted before comparing, so the check doesn't depend on the order the trace
        // returns them in.
        assertEquals(listOf(51.5, 51.6), uploadedWith(imei, 2).map { it.lat }.sorted())

        Variables.uploadFrequency = 10
        // The frequency is set before broadcasting, because the service reads it when it requests
        // again. Idling the main looper delivers the broadcast, leaving a single 10000 ms request.
        LocalBroadcastManager.getInstance(application).sendBroadcast(Intent(Constants.ACTION_SEEK_BAR_BROADCAST))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(10_000L, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)

        controller.destroy()
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        // Restores 3 so later tests start from the same frequency.
        Variables.uploadFrequency = 3
    }

    @Test
    fun trackingStartedAtBootUploadsWithThePhonesImei() {
        // The IMEI exists only on the telephony shadow, and Variables holds an empty one, as after
        // a boot with no activity started.
        shadowOf(application.getSystemService(TelephonyManager::class.java)).setImei(imei)
        Variables.DeviceInformation.imei = ""

        // The shadow application records the service start, and its intent builds the service
        // under test.
        BootUpReceiver().onReceive(application, Intent(Intent.ACTION_BOOT_COMPLETED))
        val controller = Robolectric.buildService(LocationService::class.java, shadowOf(application).nextStartedService)
            .create().startCommand(0, 1)
        shadowOf(controller.get().getSystemService(LocationManager::class.java)).fix(64.1466, -21.9426)
        // The upload carries the telephony IMEI, so the uploader read it on its own.
        assertEquals(64.1466, uploadedWith(imei, 1).single().lat, 0.0)
        controller.destroy()
    }

    private fun ShadowLocationManager.fix(lat: Double, lng: Double) {
        // Idling the main looper for 3 seconds (one interval at frequency 3) lets the shadow
        // deliver the fix to the listener.
        simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    /** Waits until the location service holds count locations uploaded with this IMEI, and gives them. */
    private fun uploadedWith(imei: String, count: Int): List<LocationWithProps> {
        // Filters by IMEI over the last minute, so only this test's points count. "SafeMate" is
        // the enum name the uploader sends as its service.
        val query = TraceQueryBuilder().forService("SafeMate").setFilter(Filter().filterEq("imei", imei))
            .fromTimeWindow(Instant.now().epochSecond - 60)
        // Uploads finish asynchronously, so this waits for the count and then reads the points
        // once more.
        waitUntil { (query.query().get(5, TimeUnit.SECONDS) as Either.Right).right.size == count }
        return (query.query().get(5, TimeUnit.SECONDS) as Either.Right).right
    }
}
