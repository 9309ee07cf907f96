/*
 * Read-only latitude and longitude shared by the location types here.
 */
package com.lordaren.els.model

interface Location {
    val lat: Double
    val lng: Double
}
