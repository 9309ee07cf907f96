/*
 * ViewModel that exposes device requests to the UI. Each method wraps one repository call in a
 * liveData block on the IO dispatcher and emits its single result. A null value or Left can reach
 * observers as well as a Right holding the Device.
 */
package solutions.safemate.safematetracker.models

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import kotlinx.coroutines.Dispatchers
import model.newDev.Device
import solutions.safemate.safematetracker.networkLayer.Either
import solutions.safemate.safematetracker.networkLayer.RetrofitClient
import solutions.safemate.safematetracker.repositories.DeviceRepository

class DeviceModel: ViewModel() {

    /**
     * Built once per ViewModel from the shared RetrofitClient instance, so all three methods use
     * the same repository.
     */
    private val repository = DeviceRepository(RetrofitClient.instance.deviceRequests)

    fun generateActivationCode(deviceId: String):
            LiveData<Either<String, Device>?> {
        // Each call builds a new LiveData whose block runs once it is observed, so calling the
        // method again sends a new request.
        return liveData(Dispatchers.IO) {
            val result = repository.generateActivationCode(deviceId)
            emit(result)
        }
    }

    fun getDeviceInfo(imei: String): LiveData<Either<String, Device>?> {
        return liveData(Dispatchers.IO) {
            val result = repository.getDeviceInfo(imei)
            emit(result)
        }
    }

    /**
     * Returns a LiveData object for device creation.
     * imei Device IMEI.
     * deviceName User's device name.
    **/
    fun createDevice(
            imei:String,
            deviceType: Device.DeviceType,
            deviceSpec: Device.DeviceSpec,
            serviceName: String,
            deviceName: String
    ): LiveData<Either<String, Device>?> {
        return liveData(Dispatchers.IO){
            //Make request
            val result = repository.createDevice(
                    imei, deviceType, deviceSpec, serviceName, deviceName)
            //Emit result
            emit(result)
        }
    }

}
