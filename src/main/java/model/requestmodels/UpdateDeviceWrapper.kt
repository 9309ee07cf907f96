package model.requestmodels

import androidx.annotation.Keep
import model.UpdateFields

//edit a device wrapper
@Keep
class UpdateDeviceWrapper(val nameOfDevice: String) {

    /**
     * Builds a fresh map on each call, keyed by the device name field and dateModified.
     */
    fun generateUpdateHashMap(): HashMap<String, Any> {
        val map: HashMap<String, Any> = HashMap()
        map[UpdateFields.DeviceFields.DEVICENAME.fieldName] = nameOfDevice

        //set the date modified to now
        map["dateModified"] = System.currentTimeMillis()

        // dateModified holds epoch milliseconds taken when the map was built, not when it is
        // applied.
        return map
    }
}
