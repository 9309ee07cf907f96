/*
 * Declares a chained trace query builder; setters return the builder, and query() gives a Future
 * holding either a Result or a list of LocationWithProps.
 */
package com.lordaren.els.client.spec

import com.lordaren.els.model.Either
import com.lordaren.els.model.Filter
import com.lordaren.els.model.LocationWithProps
import com.lordaren.els.model.Result

import java.util.concurrent.Future

interface ITraceQueryBuilder {
    fun forService(serviceName: String): ITraceQueryBuilder
    fun setFilter(filter: Filter): ITraceQueryBuilder
    fun maxPoints(n: Int): ITraceQueryBuilder
    fun maxPointsEarliest(n: Int): ITraceQueryBuilder
    /**
     * Window bounds come as Unix seconds or ISO 8601 strings; the one-argument forms give only a
     * start.
     */
    fun fromTimeWindow(unixTimeSecFrom: Long): ITraceQueryBuilder
    fun fromTimeWindow(iso8601From: String): ITraceQueryBuilder
    fun fromTimeWindow(unixTimeSecFrom: Long, unixTimeSecTo: Long): ITraceQueryBuilder
    fun fromTimeWindow(iso8601From: String, iso8601To: String): ITraceQueryBuilder
    fun query(): Future<Either<Result, List<LocationWithProps>>>
}
