/*
 * Fluent builder that collects a service name, one location or a batch, optional timestamp, TTL,
 * success criteria and typed properties, then hands them to an HttpSocket. upload chooses between
 * the single and batch paths using the mode set by whichever of setLocation and setLocations was
 * called last. The single path clears the stored coordinates after it has taken them, so each fix
 * is sent once, while the service, timestamp, TTL and properties remain for later uploads.
 */
package com.lordaren.els.client.api

import com.lordaren.els.client.BatchLocationBuffer
import com.lordaren.els.client.spec.ILocationUploader
import com.lordaren.els.client.transport.HttpSocket
import com.lordaren.els.model.Location
import com.lordaren.els.model.LocationWithTimestamp
import com.lordaren.els.model.Primitive
import com.lordaren.els.model.Result
import com.lordaren.els.model.SuccessCriteria
import com.lordaren.libs.CollectionUtil
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class LocationUploader : ILocationUploader {
    private var lat: Double? = null
    private var lng: Double? = null
    private var timestamp: Long? = null
    private var batchUpload = false
    private var batchLocations: Iterable<LocationWithTimestamp>? = null
    private var service: String? = null
    private var ttlSeconds: Long? = null
    var TTL: Long? = null
    private var successCriteria: SuccessCriteria? = null
    private val httpSocket by lazy { HttpSocket() }
    /**
     * A sorted concurrent map that is sent with every upload; a repeated key overwrites the
     * earlier value.
     */
    val properties = ConcurrentSkipListMap<String, Primitive>()
    override fun setService(serviceName: String): LocationUploader {
        service = serviceName
        return this
    }

    override fun setTimestamp(unixTimeSeconds: Long): LocationUploader {
        timestamp = unixTimeSeconds
        return this
    }

    /**
     * Switches to batch mode; the iterable is kept by reference and read only when upload runs.
     */
    override fun setLocations(locations: Iterable<LocationWithTimestamp>): LocationUploader {
        batchUpload = true
        batchLocations = locations
        return this
    }

    override fun setLocations(buffer: BatchLocationBuffer): LocationUploader {
        batchUpload = true
        batchLocations = buffer
        return this
    }

    /**
     * The TTL is stored in seconds, so setTTL(2, MINUTES) stores 120.
     */
    override fun setTTL(seconds: Long, timeUnit: TimeUnit): LocationUploader {
        ttlSeconds = timeUnit.toSeconds(seconds)
        return this
    }

    /**
     * Sets a TTL of zero seconds.
     */
    override fun noPersist(): LocationUploader {
        setTTL(0, TimeUnit.SECONDS)
        return this
    }

    override fun setLocation(loc: Location): LocationUploader {
        setLocation(loc.lat, loc.lng)
        return this
    }

    override fun setSuccessCriteria(criteria: SuccessCriteria): ILocationUploader {
        successCriteria = criteria
        return this
    }

    /**
     * Out-of-range values throw before anything is stored, but batch mode has already been
     * switched off by then.
     */
    override fun setLocation(lat: Double, lng: Double): LocationUploader {
        batchUpload = false
        if (lat < -90 || lat > 90) throw IllegalArgumentException(
            "Latitude expected in range [-90, 90] but found: $lat"
        )
        if (lng < -180 || lng > 180) throw IllegalArgumentException(
            "Longitude expected in range [-180, 180] but found: $lng"
        )
        this.lat = lat
        this.lng = lng
        return this
    }

    /**
     * The mode flag decides which path runs, and each path checks its own required fields.
     */
    override fun upload(): Future<Result> {
        return if (batchUpload) uploadBatch() else uploadSingle()
    }

    private fun uploadBatch(): Future<Result> {
        val batchLocations = batchLocations
        val service = service
        if (batchLocations == null) {
            throw IllegalStateException("BatchLocations is null")
        }
        if (service == null) {
            throw IllegalStateException("Service is null")
        }
        // If the first batch call throws, the same call is made once more, and any exception from
        // that second attempt reaches the caller.
        return try {
            httpSocket.batchLocations(service,
                    batchLocations,
                    successCriteria,
                    properties
            )
        } catch (e: Exception) {
            httpSocket.batchLocations(service,
                    batchLocations,
                    successCriteria,
                    properties
            )
        }
    }

    private fun uploadSingle(): Future<Result> {
        val lat = lat
        val lng = lng
        val service = service
        // All missing fields are reported together; with lat and service unset, the messages
        // "Latitude is null" and "Service is null" are joined using ", " as the separator.
        if (lat == null || lng == null || service == null) {
            val errors: MutableList<String> =
                mutableListOf()
            if (lat == null) {
                errors.add("Latitude is null")
            }
            if (lng == null) {
                errors.add("Longitude is null")
            }
            if (service == null) {
                errors.add("Service is null")
            }
            val errorString = CollectionUtil.intercalate(", ", errors)
            throw IllegalStateException(errorString)
        }
        // Clearing the coordinates makes a second upload without a new setLocation fail the null
        // check above.
        this.lat = null
        this.lng = null
        return uploadSingle(service, lat, lng, timestamp, ttlSeconds)
    }

    private fun uploadSingle(
        serviceName: String, localLat: Double, localLng: Double,
        localTimestampSeconds: Long?, ttlSeconds: Long?
    ): Future<Result> {
        return httpSocket.uploadLocation(
            serviceName, localLat, localLng, localTimestampSeconds, ttlSeconds, successCriteria, properties
        )
    }

    override fun withProperty(key: String, value: String): LocationUploader {
        properties[key] = Primitive(value)
        return this
    }

    override fun withProperty(key: String, value: Long): LocationUploader {
        properties[key] = Primitive(value)
        return this
    }

    override fun withProperty(key: String, value: Int): LocationUploader {
        properties[key] = Primitive(value)
        return this
    }

    override fun withProperty(key: String, value: Short): LocationUploader {
        properties[key] = Primitive(value)
        return this
    }

    override fun withProperty(key: String, value: Boolean): LocationUploader {
        properties[key] = Primitive(value)
        return this
    }

    override fun withProperty(key: String, value: Double): LocationUploader {
        properties[key] = Primitive(value)
        return this
    }
}
