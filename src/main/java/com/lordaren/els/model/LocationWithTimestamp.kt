/*
 * A location with a fixed timestamp in seconds, left open so the properties class can extend it.
 */
package com.lordaren.els.model

open class LocationWithTimestamp(override val lat: Double, override val lng: Double, val timestampSeconds: Long) : Location {
}
