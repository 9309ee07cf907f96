package solutions.safemate.safematetracker

import android.content.Context
import android.telephony.TelephonyManager
import androidx.navigation.Navigation
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import solutions.safemate.safematetracker.core.Constants
import solutions.safemate.safematetracker.networkLayer.RetrofitClient

@RunWith(RobolectricTestRunner::class)
class SplashRoutingTest {

    private val imei = "imei-${System.nanoTime()}"
    private val preferences by lazy {
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SPKEY, Context.MODE_PRIVATE)
    }
    private val api by lazy { RetrofitClient.instance.deviceRequests }

    @Before
    fun startDeviceApi() {
        StandIns.deviceApi
    }

    /** Launches the app on this phone's IMEI and gives where the splash went. */
    private fun launchedDestination(): Int {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        shadowOf(controller.get().getSystemService(TelephonyManager::class.java)).setImei(imei)
        val activity = controller.setup().get()
        val navController = Navigation.findNavController(activity, R.id.nav_host_fragment)
        waitUntil { navController.currentDestination?.id != R.id.splashScreenFragment }
        return navController.currentDestination!!.id
    }

    private fun registeredDevice(active: Boolean): model.newDev.Device = runBlocking {
        val device = api.createDevice(imei, model.newDev.Device.DeviceType.CONSUMER, model.newDev.Device.DeviceSpec.WATCH,
            "SafeMate", "PHONE : $imei").body()!!
        if (active) api.updateSosNumber(device.id, hashMapOf("active" to true, "orgId" to "org-1"))
        device
    }

    @Test
    fun unknownDeviceIsCreatedGivenACodeAndOnboarded() {
        assertEquals(R.id.onboardingFragment, launchedDestination())
        val device = runBlocking { api.getDeviceInfo(imei).body()!! }
        assertEquals(device.id, preferences.getString(Constants.DEVICE_ID, null))
        assertEquals(device.activationCode, preferences.getString(Constants.ACTIVATION_CODE, null))
        assertEquals(6, device.activationCode.length)
    }

    @Test
    fun knownActiveDeviceGoesStraightToTracking() {
        registeredDevice(active = true)
        preferences.edit().putBoolean(Constants.ONBOARDING_COMPLETE, true).commit()
        assertEquals(R.id.locationTrackingFragment, launchedDestination())
        assertEquals("org-1", preferences.getString(Constants.ORG_ID, null))
        assertEquals("", preferences.getString(Constants.ACTIVATION_CODE, ""))
    }

    @Test
    fun knownInactiveDeviceIsGivenACodeAndActivated() {
        val device = registeredDevice(active = false)
        preferences.edit().putBoolean(Constants.ONBOARDING_COMPLETE, true).commit()
        assertEquals(R.id.activationFragment, launchedDestination())
        val code = runBlocking { api.getDeviceInfo(imei).body()!!.activationCode }
        assertEquals(code, preferences.getString(Constants.ACTIVATION_CODE, null))
        assertEquals(device.id, preferences.getString(Constants.DEVICE_ID, null))
    }

    @Test
    fun failedLookupGoesToTracking() {
        val down = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        assertEquals(R.id.locationTrackingFragment, StandIns.deviceApiAnswering(down) { launchedDestination() })
    }
}
