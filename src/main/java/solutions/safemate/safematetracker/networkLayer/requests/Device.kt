/*
 * Declares the device service endpoints as suspend functions whose results come back wrapped in
 * Response, so the HTTP status and error body stay visible instead of being thrown. Identifiers
 * travel either in the URL path or as request headers. The update calls send a free-form map as
 * the JSON body.
 */
package solutions.safemate.safematetracker.networkLayer.requests

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface Device {

    @GET("devices/{imei}/android")
    suspend fun getDeviceInfo(@Path("imei") imei: String): Response<model.newDev.Device>

    /**
     * Returns the older model.Device type, unlike every other call here, which returns
     * model.newDev.Device.
     */
    @POST("devices/local")
    suspend fun createDeviceLocally(
        @Header("organisationId")
        organisationId: String,
        @Header("imei")
        imei: String,
        @Header("deviceType")
        deviceType: model.Device.DeviceType,
        @Header("deviceName")
        deviceName: String,
        @Header("mode")
        mode: model.Device.Mode
    ): Response<model.Device>

    /**
     * Gson serializes the map as a JSON object, so every key it holds is sent, not only an SOS
     * number.
     */
    @PUT("devices/{deviceId}/android")
    suspend fun updateSosNumber(
        @Path("deviceId") deviceId: String,
        @Body updateHashMap: HashMap<String, Any>
    ): Response<model.newDev.Device>

    @PUT("devices/{deviceId}/local")
    suspend fun updateDeviceLocally(
        @Header("organisationId")
        organisationId: String,
        @Path("deviceId") deviceId: String,
        @Body updateHashMap: HashMap<String, Any>
    ): Response<model.newDev.Device>

    @PUT("devices/{deviceId}/activation")
    suspend fun generateActivationCode(
        @Path("deviceId") deviceId: String
    ): Response<model.newDev.Device>

    @POST("devices/create")
    suspend fun createDevice(
        @Header("imei")
        imei: String,
        @Header("deviceType")
        deviceType: model.newDev.Device.DeviceType,
        @Header("deviceSpec")
        deviceSpec: model.newDev.Device.DeviceSpec,
        @Header("serviceName")
        serviceName: String,
        @Header("deviceName")
        deviceName: String
    ): Response<model.newDev.Device>
}
