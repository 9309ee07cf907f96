package com.lordaren.els.client.transport

import com.lordaren.els.model.LocationWithTimestamp
import com.lordaren.els.model.Primitive
import com.lordaren.els.model.Result
import com.lordaren.els.model.SuccessCriteria
import java.util.concurrent.Future

internal interface SocketFunc {


    fun batchLocations(serviceName: String, locations: Iterable<LocationWithTimestamp>, successCriteria: SuccessCriteria?, properties: Map<String, Primitive>): Future<Result>
    /**
     * Sends a location and properties to the server
     *
     * @param lat latitude as double
     * @param lng longitude as double
     * @param timestamp UNIX timestamp, 'null' leaves the timestamp to the server
     * @param properties additional properties sent with the location
     * @return Future with method 'get' that will return a [Result]
     */
    fun uploadLocation(serviceName: String, lat: Double, lng: Double, timestamp: Long?, ttlSeconds: Long?, successCriteria: SuccessCriteria?, properties: Map<String, Primitive>): Future<Result>

}
