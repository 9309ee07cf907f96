/*
 * Declares a chained builder contract for location uploads: every setter returns
 * ILocationUploader, so calls can be strung together before upload() yields a Future of the
 * Result.
 */
package com.lordaren.els.client.spec

import com.lordaren.els.client.BatchLocationBuffer
import com.lordaren.els.model.Location
import com.lordaren.els.model.LocationWithTimestamp
import com.lordaren.els.model.Result
import com.lordaren.els.model.SuccessCriteria

import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

interface ILocationUploader {

    fun setLocation(location: Location): ILocationUploader
    fun setLocation(lat: Double, lng: Double): ILocationUploader

    fun setLocations(locations: Iterable<LocationWithTimestamp>): ILocationUploader
    fun setLocations(buffer: BatchLocationBuffer): ILocationUploader

    /**
     * The TTL takes an amount plus its TimeUnit, while setTimestamp expects Unix time in whole
     * seconds.
     */
    fun setTTL(seconds: Long, timeUnit: TimeUnit): ILocationUploader
    fun setTimestamp(unixTimeSeconds: Long): ILocationUploader

    fun setService(serviceName: String): ILocationUploader

    fun setSuccessCriteria(successCriteria: SuccessCriteria): ILocationUploader

    /**
     * withProperty is overloaded for String and five primitive types, so callers can attach typed
     * values without turning them into strings first.
     */
    fun withProperty(key: String, value: String): ILocationUploader
    fun withProperty(key: String, value: Int): ILocationUploader
    fun withProperty(key: String, value: Long): ILocationUploader
    fun withProperty(key: String, value: Double): ILocationUploader
    fun withProperty(key: String, value: Boolean): ILocationUploader
    fun withProperty(key: String, value: Short): ILocationUploader

    fun noPersist(): ILocationUploader

    /**
     * Returns a Future rather than a Result directly; callers read the outcome through get() when
     * they need it.
     */
    fun upload(): Future<Result>
}
