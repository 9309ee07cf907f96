/*
 * Tests the device API client under Robolectric against the server behind StandIns.deviceApi. It
 * covers DeviceModel's LiveData calls, how DeviceRepository maps failures, and direct calls on
 * RetrofitClient's deviceRequests. Each test instance uses a fresh IMEI, so devices made by one
 * test don't show up in another.
 */
package solutions.safemate.safematetracker

import kotlinx.coroutines.runBlocking
import model.UpdateRequestFactory
import model.newDev.Device
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import solutions.safemate.safematetracker.models.DeviceModel
import solutions.safemate.safematetracker.networkLayer.Either
import solutions.safemate.safematetracker.networkLayer.RetrofitClient
import solutions.safemate.safematetracker.repositories.DeviceRepository

@RunWith(RobolectricTestRunner::class)
class DeviceApiClientTest {

    private val imei = "imei-${System.nanoTime()}"
    private lateinit var repository: DeviceRepository

    @Before
    fun startDeviceApi() {
        StandIns.deviceApi
        repository = DeviceRepository(RetrofitClient.instance.deviceRequests)
    }

    /**
     * Creates a consumer watch for this test's IMEI. The cast to Right makes a failed create fail
     * the test.
     */
    private fun create() = runBlocking {
        repository.createDevice(imei, Device.DeviceType.CONSUMER, Device.DeviceSpec.WATCH, "SafeMate", "phone")
    } as Either.Right

    @Test
    fun deviceModelLooksUpCreatesAndFetchesACode() {
        val model = DeviceModel()
        var lookup: Either<String, Device>? = null
        // observeForever needs no lifecycle owner; waitUntil holds the test until the LiveData has
        // delivered.
        model.getDeviceInfo(imei).observeForever { lookup = it }
        waitUntil { lookup != null }
        // An unknown IMEI comes back as a Left whose message carries the HTTP status, here 404.
        assertTrue((lookup as Either.Left).a.contains("Status Code: 404"))

        var created: Either<String, Device>? = null
        model.createDevice(imei, Device.DeviceType.CONSUMER, Device.DeviceSpec.WATCH, "SafeMate", "phone").observeForever { created = it }
        waitUntil { created != null }
        val device = (created as Either.Right).b
        assertEquals(imei, device.imei)
        // A newly created device starts inactive.
        assertEquals(false, device.active)

        var coded: Either<String, Device>? = null
        model.generateActivationCode(device.id).observeForever { coded = it }
        waitUntil { coded != null }
        // The code has six characters, and looking up the IMEI afterwards finds the same device
        // id.
        assertEquals(6, (coded as Either.Right).b.activationCode.length)
        assertEquals(device.id, (runBlocking { repository.getDeviceInfo(imei) } as Either.Right).b.id)
    }

    @Test
    fun clientErrorsAreLeftAndOtherFailuresNull() {
        val device = create().b
        // This marks the device active directly, so asking for a code then gets a Left with 409
        // and "is already activated".
        runBlocking { RetrofitClient.instance.deviceRequests.updateSosNumber(device.id, hashMapOf("active" to true)) }
        val alreadyActive = runBlocking { repository.generateActivationCode(device.id) }
        assertTrue((alreadyActive as Either.Left).a.contains("Status Code: 409"))
        assertTrue(alreadyActive.a.contains("is already activated"))

        // Unlike the 4xx answers, a 500 answer or a dropped connection makes the repository return
        // null rather than a Left.
        StandIns.deviceApiAnswering(MockResponse().setResponseCode(500)) {
            assertNull(runBlocking { repository.getDeviceInfo(imei) })
        }
        StandIns.deviceApiAnswering(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)) {
            assertNull(runBlocking { repository.getDeviceInfo(imei) })
        }
    }

    @Test
    fun otherDeviceCallsReachTheServer() = runBlocking {
        val api = RetrofitClient.instance.deviceRequests
        // createDeviceLocally takes an organisation id and uses the model.Device enums, not the
        // model.newDev ones.
        val local = api.createDeviceLocally("org-2", imei, model.Device.DeviceType.BUSINESS, "van", model.Device.Mode.PET).body()!!
        assertEquals("org-2", local.orgId)
        assertEquals(model.Device.Mode.PET, local.mode)

        val sos = UpdateRequestFactory.DeviceUpdateFactory().addUpdatedValue("sosnumber", "112").createRequest()
        assertEquals("112", api.updateSosNumber(local.id, sos).body()!!.sosnumber)

        val rename = hashMapOf<String, Any>("deviceName" to "truck")
        assertEquals("truck", api.updateDeviceLocally("org-2", local.id, rename).body()!!.deviceName)
        // Renaming under another organisation id gets 404, and a key the endpoint refuses (owner)
        // gets 400.
        assertEquals(404, api.updateDeviceLocally("org-3", local.id, rename).code())
        assertEquals(400, api.updateSosNumber(local.id, hashMapOf("owner" to "x")).code())
    }
}
