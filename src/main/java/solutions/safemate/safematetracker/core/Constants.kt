/*
 * Shared constants: keys for stored values and intent extras, broadcast action names, a display
 * time format, a three-minute interval, and the host strings the base URL is built from.
 */
package solutions.safemate.safematetracker.core

import java.text.SimpleDateFormat

object Constants {

    const val SOS_NUMBER = "SOS_NUMBER"

    const val DEVICE_ID = "DEVICE_ID"

    const val ORG_ID = "ORG_ID"

    const val ACTIVATION_CODE = "ACTIVATION_CODE"

    const val ONBOARDING_COMPLETE = "ONBOARDING_COMPLETE"

    const val LOCATION_SERVICE_RUNNING = "LOCATION_SERVICE_RUNNING"

    /**
     * Formats a twelve-hour clock with seconds and an AM/PM marker, so 15:05:09 prints as 3:05:09
     * PM.
     */
    val TIME_FORMAT: SimpleDateFormat = SimpleDateFormat("h:mm:ss a")

    /**
     * Evaluates to 3 * 60 * 1000 = 180000.
     */
    const val THREE_MINUTE = 3 * 60 * 1000 // 3 minutes in millis

    const val SAFEMATE = "your-firebase-project-id"

    const val SAFEMATE_APPSPOT = "$SAFEMATE.appspot.com"

    const val ELS = "location-cloud.example"

    /**
     * Built from ELS at compile time, so changing ELS also changes this URL.
     */
    const val BASE_URL ="https://$ELS/trackerservice/"

    const val SPKEY = "ApplicationPrefs"

    const val IMEI: String = "IMEI"

    const val ACTIVE: String = "ACTIVE"

    const val ACTION_LOCATION_BROADCAST = "LocationFragment Broadcast"

    const val ACTION_SEEK_BAR_BROADCAST = "Seek Bar Broadcast"

    const val ACTION_MENU_BROADCAST = "Menu Broadcast"
}
