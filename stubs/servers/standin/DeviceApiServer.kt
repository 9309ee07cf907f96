// Stand-in for the device API server (the six calls of networkLayer/requests/Device), which can't
// be had here. Devices are kept in memory, served over HTTP by okhttp3's MockWebServer.
// Run on its own: see the README.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import model.UpdateRequestFactory
import model.excpetion.DeviceAlreadyActivatedException
import model.excpetion.IllegalKeyException
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class DeviceApiServer : Dispatcher() {

    val server = MockWebServer()
    private val gson = Gson()
    private val random = SecureRandom()

    // Devices by id, as the JSON the API sends.
    private val devices = ConcurrentHashMap<String, JsonObject>()

    /** Starts on the given port (0 for a free one) and gives the base URL the app's client takes. */
    fun start(port: Int = 0): String {
        server.dispatcher = this
        server.start(port)
        return server.url("/").toString()
    }

    override fun dispatch(request: RecordedRequest): MockResponse = try {
        // devices/{imei or id}/{call}, or devices/{call} for the two that create a device
        val segments = request.requestUrl!!.pathSegments()
        val key = segments.getOrNull(1).orEmpty()
        when ("${request.method} ${segments.getOrNull(2) ?: key}") {
            "GET android" -> respond(devices.values.firstOrNull { it.get("imei").asString == key })
            "POST create" -> respond(create(newDevDevice(request)))
            "PUT activation" -> respond(devices[key]?.let { generateActivationCode(it) })
            "POST local" -> respond(create(localDevice(request)))
            "PUT android" -> respond(devices[key]?.let { update(it, request) })
            "PUT local" -> respond(devices[key]
                ?.takeIf { it.get("orgId").asString == request.getHeader("organisationId") }
                ?.let { update(it, request) })
            else -> MockResponse().setResponseCode(404)
        }
    } catch (e: IllegalKeyException) {
        MockResponse().setResponseCode(400).setBody(e.message!!)
    } catch (e: DeviceAlreadyActivatedException) {
        MockResponse().setResponseCode(409).setBody(e.message!!)
    }

    private fun respond(device: JsonObject?): MockResponse =
        if (device == null) MockResponse().setResponseCode(404)
        else MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(device))

    private fun create(device: Any): JsonObject {
        val json = gson.toJsonTree(device).asJsonObject
        devices[json.get("id").asString] = json
        return json
    }

    private fun newDevDevice(request: RecordedRequest) = model.newDev.Device(
        UUID.randomUUID().toString(), request.getHeader("imei")!!, System.currentTimeMillis(), false,
        model.newDev.Device.DeviceType.valueOf(request.getHeader("deviceType")!!),
        model.newDev.Device.DeviceSpec.valueOf(request.getHeader("deviceSpec")!!),
        model.newDev.Device.ServiceName.valueOf(request.getHeader("serviceName")!!),
        "", request.getHeader("deviceName")!!, ""
    )

    private fun localDevice(request: RecordedRequest) = model.Device(
        UUID.randomUUID().toString(), request.getHeader("deviceName")!!, System.currentTimeMillis(),
        model.Device.Mode.valueOf(request.getHeader("mode")!!), request.getHeader("organisationId")!!,
        request.getHeader("imei")!!, model.Device.DeviceSpec.OYSTER,
        model.Device.DeviceType.valueOf(request.getHeader("deviceType")!!), model.Device.ServiceName.SafeMate
    )

    private fun generateActivationCode(device: JsonObject): JsonObject {
        if (device.get("active")?.asBoolean == true) {
            throw DeviceAlreadyActivatedException("Device ${device.get("id").asString} is already activated")
        }
        val code = (1..6).map { CODE_CHARACTERS[random.nextInt(CODE_CHARACTERS.length)] }.joinToString("")
        device.addProperty("activationCode", code)
        return device
    }

    /** Applies the body's fields, checked as DeviceUpdateFactory checks them, and a new dateModified. */
    private fun update(device: JsonObject, request: RecordedRequest): JsonObject {
        val body: HashMap<String, Any> = gson.fromJson(request.body.readUtf8(), object : TypeToken<HashMap<String, Any>>() {}.type)
        body.remove("dateModified") // the factory sets it anew
        val fields = UpdateRequestFactory.DeviceUpdateFactory().addUpdatedValue(body).createRequest()
        fields.forEach { (key, value) -> device.add(key, gson.toJsonTree(value)) }
        return device
    }

    companion object {
        private const val CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        @JvmStatic
        fun main(args: Array<String>) {
            val url = DeviceApiServer().start(args.firstOrNull()?.toInt() ?: 0)
            println("Device API stand-in at $url")
        }
    }
}
