/*
 * Holds latitude and longitude as a Location, plus a time offset in seconds.
 */
package com.lordaren.els.client.model

import com.lordaren.els.model.Location

class LocationWithTimestampOffset(override val lat: Double,
                                  override val lng: Double,
                                  val timestampOffsetSeconds: Long) : Location
