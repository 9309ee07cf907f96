/*
 * Models a tracked device with its organisation, hardware spec, service, colour, last location and
 * battery level. Most properties can only be set by the full constructor, and only setLocation
 * changes the position later. The nested enums and coordinate type give the fixed values a device
 * can have.
 */
package model

class Device {

    var id: String = ""
        private set

    var colour: String = Colour.AQUA.colourCode
        private set

    var geoPoint: SafemateCoordinate = SafemateCoordinate(0.0, 0.0)
        private set

    var imei: String = ""
        private set

    var orgId: String = ""

    var deviceType: DeviceType = DeviceType.CONSUMER
        private set

    var deviceSpec: DeviceSpec = DeviceSpec.OYSTER

    var serviceName: ServiceName = ServiceName.sigfox

    lateinit var deviceName: String
        private set

    lateinit var mode: Mode
        private set

    var dateCreated: Long = 0
        private set

    var dateModified: Long = 0

    var batteryLevel: Int = 0

    /**
     * The full constructor sets dateModified equal to dateCreated. It also resets colour to AQUA,
     * the location to (0.0, 0.0) and the battery to 0, whatever earlier values the fields had.
     */
    constructor(id: String, deviceName: String, dateCreated: Long, mode: Mode, orgId: String, imei: String,
                deviceSpec: DeviceSpec, deviceType: DeviceType, serviceName: ServiceName) {
        this.id = id
        this.deviceName = deviceName
        this.mode = mode
        this.dateCreated = dateCreated
        this.dateModified = dateCreated
        this.colour = Colour.AQUA.colourCode
        this.geoPoint = SafemateCoordinate(0.0, 0.0)
        this.batteryLevel = 0
        this.imei = imei
        this.orgId = orgId
        this.deviceType = deviceType
        this.deviceSpec = deviceSpec
        this.serviceName = serviceName
    }

    /**
     * The empty constructor leaves deviceName and mode unset. Reading either one before it has a
     * value throws UninitializedPropertyAccessException.
     */
    constructor()

    fun setLocation(safemateCoordinate: SafemateCoordinate) {
        this.geoPoint = safemateCoordinate
    }

    /**
     * Once a coordinate is built, its latitude and longitude cannot be changed from outside the
     * class. The empty constructor gives (0.0, 0.0).
     */
    class SafemateCoordinate {
        var latitude: Double = 0.0
            private set
        var longitude: Double = 0.0
            private set

        constructor(latitude: Double, longitude: Double) {
            this.latitude = latitude
            this.longitude = longitude
        }

        constructor()
    }

    enum class Mode {
        PERSON,
        PET;

        /**
         * Returns the constant itself, so PERSON.getMode() is PERSON. The get methods in the other
         * enums behave the same way.
         */
        fun getMode()
                = this
    }

    /**
     * Each colour keeps a "#RRGGBB" hex string. Device stores that string, not the enum constant.
     */
    enum class Colour constructor(val colourCode: String) {
        ORANGE("#FF5722"),
        PURPLE("#E040FB"),
        PINK("#E91E63"),
        BLUE("#448AFF"),
        YELLOW("#FFEB3B"),
        AQUA("#0288D1"),
        GREEN("#388E3C");

        fun getColour()
                = this
    }

    /**
     * type is a display label such as "Business". It is kept apart from the constant name.
     */
    enum class DeviceType(val type: String) {
        BUSINESS("Business"),
        CONSUMER("Consumer");

        fun getDeviceType()
                = this
    }

    enum class DeviceSpec {
        OYSTER,
        WATCH;

        fun getDeviceSpec()
                = this
    }

    enum class ServiceName {
        sigfox,
        SafeMate;

        fun getServiceName()
                = this
    }

}
