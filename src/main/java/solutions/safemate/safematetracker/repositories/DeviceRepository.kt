/*
 * Exposes three device calls to callers. Each one delegates to safeCall from RequestHandler,
 * passing the API request as a lambda together with a fixed message.
 */
package solutions.safemate.safematetracker.repositories

import model.newDev.Device.DeviceSpec
import model.newDev.Device.DeviceType
import solutions.safemate.safematetracker.networkLayer.Either
import solutions.safemate.safematetracker.networkLayer.RequestHandler
import solutions.safemate.safematetracker.networkLayer.requests.Device

class DeviceRepository(private val api: Device) : RequestHandler() {

    //region Generate Activation Code
    suspend fun generateActivationCode(deviceId: String): Either<String, model.newDev.Device>? {
        // The request is passed as a lambda rather than as its result, so it runs only when
        // safeCall invokes it.
        return safeCall(
            { api.generateActivationCode(deviceId) },
            "Failed to generate activation code"
        )
    }
    //endregion

    //region Get Device Information
    suspend fun getDeviceInfo(
        imei: String
    ): Either<String, model.newDev.Device>? {
        return safeCall({
            api.getDeviceInfo(imei)
        }, "Failed to get device information")
    }
    //endregion


    //region Create Device
suspend fun createDevice(
    imei: String,
    deviceType: DeviceType,
    deviceSpec: DeviceSpec,
    serviceName: String,
    deviceName: String
): Either<String, model.newDev.Device>? {
    return safeCall(
        {
            // The arguments are positional, so they must follow the order of the
            // Device.createDevice header parameters.
            api.createDevice(imei, deviceType, deviceSpec, serviceName, deviceName)
        },
        "Failed to create device"
    )
}
//endregion

}
