/*
 * Checks where the splash sends the app for each state of the device record on the device API, and
 * what it stores in SharedPreferences on the way. Records are read back through RetrofitClient,
 * and failed calls are made with StandIns.deviceApiAnswering.
 */
package solutions.safemate.safematetracker

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import solutions.safemate.safematetracker.core.Constants
import solutions.safemate.safematetracker.networkLayer.RetrofitClient

@RunWith(RobolectricTestRunner::class)
class SplashRoutingTest {

    private val imei = "imei-${System.nanoTime()}"

    @After
    fun end() = endApp()
    private val preferences by lazy { preferences() }
    private val api by lazy { RetrofitClient.instance.deviceRequests }

    private fun launchedDestination() = launchApp(imei).destinationAfterSplash()

    @Test
    fun unknownDeviceIsCreatedGivenACodeAndOnboarded() {
        // An IMEI unknown to the server gets a device created for it; the stored id and code must
        // match the record the server now holds, and the code has six characters.
        assertEquals(R.id.onboardingFragment, launchedDestination())
        val device = runBlocking { api.getDeviceInfo(imei).body()!! }
        assertEquals(device.id, preferences.getString(Constants.DEVICE_ID, null))
        assertEquals(device.activationCode, preferences.getString(Constants.ACTIVATION_CODE, null))
        assertEquals(6, device.activationCode.length)
    }

    @Test
    fun knownActiveDeviceGoesStraightToTracking() {
        StandIns.registerDevice(imei, active = true)
        preferences.edit().putBoolean(Constants.ONBOARDING_COMPLETE, true).commit()
        assertEquals(R.id.locationTrackingFragment, launchedDestination())
        // registerDevice with active true puts the device in org-1, which the splash copies into
        // preferences; no activation code is stored on this path.
        assertEquals("org-1", preferences.getString(Constants.ORG_ID, null))
        assertEquals("", preferences.getString(Constants.ACTIVATION_CODE, ""))
    }

    @Test
    fun knownInactiveDeviceIsGivenACodeAndActivated() {
        val device = StandIns.registerDevice(imei, active = false)
        preferences.edit().putBoolean(Constants.ONBOARDING_COMPLETE, true).commit()
        assertEquals(R.id.activationFragment, launchedDestination())
        val code = runBlocking { api.getDeviceInfo(imei).body()!!.activationCode }
        assertEquals(code, preferences.getString(Constants.ACTIVATION_CODE, null))
        assertEquals(device.id, preferences.getString(Constants.DEVICE_ID, null))
    }

    @Test
    fun failedLookupGoesToTracking() {
        // DISCONNECT_AT_START drops the connection on every device API call, so the lookup fails
        // and the splash still routes to tracking.
        val down = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        assertEquals(R.id.locationTrackingFragment, StandIns.deviceApiAnswering(down) { launchedDestination() })
    }

    @Test
    fun failedActivationCodeRequestGoesToTracking() {
        StandIns.registerDevice(imei, active = false)
        val refused = MockResponse().setResponseCode(500)
        // Only paths ending in /activation get the 500, so the lookup finds the inactive device
        // but the code request fails, and the app goes to tracking instead of activation.
        assertEquals(R.id.locationTrackingFragment, StandIns.deviceApiAnswering(refused, "/activation") { launchedDestination() })
    }
}
