/*
 * Records a device with its activation code and an active flag, using Device's enums and
 * coordinate type. The constructor fills the identity fields and sets the location and battery to
 * their start values, and setLocation alone changes the position after that.
 */
package model

class PoweredDevice {

    var id: String = ""
        private set

    var orgId: String = ""
        private set

    var imei: String = ""
        private set

    var activationCode: String = ""
        private set

    var deviceType: Device.DeviceType = Device.DeviceType.CONSUMER
        private set

    var deviceSpec: Device.DeviceSpec = Device.DeviceSpec.OYSTER
        private set

    var deviceName: String = ""
        private set

    var serviceName: Device.ServiceName = Device.ServiceName.sigfox
        private set

    var geoPoint: Device.SafemateCoordinate = Device.SafemateCoordinate(0.0, 0.0)
        private set

    var dateCreated: Long = 0
        private set

    var dateModified: Long = 0

    var active: Boolean = false
        private set

    var batteryLevel: Int = 0

    /**
     * orgId is not a parameter, so it stays "" here. dateModified starts equal to dateCreated.
     */
    constructor(id: String, imei: String, dateCreated: Long, active: Boolean,
                deviceType: Device.DeviceType, deviceSpec: Device.DeviceSpec,
                serviceName: Device.ServiceName, activationCode: String, deviceName: String) {
        this.id = id
        this.imei = imei
        this.dateCreated = dateCreated
        this.dateModified = dateCreated
        this.active = active
        this.deviceType = deviceType
        this.activationCode = activationCode
        this.deviceSpec = deviceSpec
        this.serviceName = serviceName
        // Each new object gets a new (0.0, 0.0) coordinate and battery level 0, no matter the
        // inputs.
        this.geoPoint = Device.SafemateCoordinate(0.0, 0.0)
        this.deviceName = deviceName
        this.batteryLevel = 0
    }

    /**
     * The empty constructor keeps the field defaults, including active = false and empty strings.
     */
    constructor()

    fun setLocation(safemateCoordinate: Device.SafemateCoordinate) {
        this.geoPoint = safemateCoordinate
    }
}
