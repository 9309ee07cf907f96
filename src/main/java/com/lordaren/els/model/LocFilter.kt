/*
 * One distance condition: a center point, a radius in meters, and a closer-or-further flag.
 */
package com.lordaren.els.model

class LocFilter(val lat: Double, val lng: Double, val distanceMeters: Double, val closer: Boolean)
