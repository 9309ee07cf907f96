/*
 * Holds one device's record: id, IMEI, owning organisation id, business or consumer type, hardware
 * spec, network service, activation code, name, SOS number and battery level. The full constructor
 * fills every field except sosnumber, which stays empty. The empty constructor leaves defaults
 * everywhere.
 */
package model.newDev

class Device {

    var id: String = ""
        private set
    var imei: String = ""
        private set

    constructor()


    constructor(
        id: String, imei: String, dateCreated: Long, active: Boolean,
        deviceType: DeviceType, deviceSpec: DeviceSpec,
        serviceName: ServiceName, activationCode: String,
        deviceName: String,
        orgId: String
    ) {

        this.id = id
        this.imei = imei
        this.dateCreated = dateCreated
        // A new record starts with dateModified equal to dateCreated, and batteryLevel is reset to
        // 0 whatever the caller holds.
        this.dateModified = dateCreated
        this.active = active
        this.deviceType = deviceType
        this.activationCode = activationCode
        this.deviceSpec = deviceSpec
        this.serviceName = serviceName
        this.deviceName = deviceName
        this.batteryLevel = 0
        this.orgId = orgId

    }

    var orgId: String = ""
    var deviceType: DeviceType = DeviceType.CONSUMER
        private set
    var deviceSpec: DeviceSpec = DeviceSpec.OYSTER
    var serviceName: ServiceName = ServiceName.sigfox
    var activationCode: String = ""
        private set
    /**
     * Java callers see getSOSNumber and setSOSNumber instead of the default getSosnumber and
     * setSosnumber.
     */
    @get:JvmName("getSOSNumber")
    @set:JvmName("setSOSNumber")
    var sosnumber: String = ""
    var dateCreated: Long = 0
        private set
    var dateModified: Long = 0
    var active: Boolean = false
        private set
    /**
     * On an instance from the empty constructor this is never assigned, so reading it throws
     * UninitializedPropertyAccessException; the private setter leaves the full constructor as its
     * only writer.
     */
    lateinit var deviceName: String
        private set
    var batteryLevel: Int = 0

    /**
     * type holds a display label, for example BUSINESS.type is "Business".
     */
    enum class DeviceType(val type: String) {
        BUSINESS("Business"), CONSUMER("Consumer");

        /**
         * Returns the receiver constant unchanged.
         */
        fun getDeviceType(): DeviceType {
            return this
        }
    }

    enum class DeviceSpec {
        OYSTER,
        WATCH;

        fun getDeviceSpec(): DeviceSpec {
            return this
        }
    }

    enum class ServiceName {
        sigfox,
        SafeMate;

        fun getServiceName(): ServiceName {
            return this
        }
    }
}
