/*
 * Single-method callback that receives a LocationWithProps through onNewLocation.
 */
package com.lordaren.els.client.spec

import com.lordaren.els.model.LocationWithProps

interface OnNewLocationHandler {
    fun onNewLocation(location: LocationWithProps)
}
