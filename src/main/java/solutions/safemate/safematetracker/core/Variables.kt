/*
 * Process-wide mutable state for the tracker: setup and service flags, the latest locations and
 * time text, movement and upload settings, acceleration samples and device details. Everything
 * sits in the companion object or in objects nested in the class, so it is reached through
 * Variables without creating an instance.
 */
package solutions.safemate.safematetracker.core

import com.mapbox.mapboxsdk.geometry.LatLng

class Variables {
    companion object{
        var setupComplete: Boolean = false
        var stopService: Boolean = false
        var terminateApp = false
        var previousLocation: LatLng? = null
        var currentLocation: LatLng? = null
        var currentCenter: LatLng? = null
        var currentTime: String = "Searching..."
        var movementState: String = "MOVING"
        var distance: FloatArray = floatArrayOf(0f, 0f, 0f)
        var uploadFrequency: Int = 3
        var locationCount = 0
        var initialLocation = true
        var serviceFirstLocation = true
    }

        /**
         * Both acceleration objects start every axis at 15f, so the previous and current readings
         * are equal until one of them is written.
         */
        object PreviousAcceleration{
            var xAccel: Float = 15f
            var yAccel: Float = 15f
            var zAccel: Float = 15f
        }

        object CurrentAcceleration{
            var xAccel: Float = 15f
            var yAccel: Float = 15f
            var zAccel: Float = 15f
        }

        object DeviceInformation{
            var imei: String = ""
            var organisationId = ""
            var isActive = false
            var batteryLevel: Int = 0
        }

}
