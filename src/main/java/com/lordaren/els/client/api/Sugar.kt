/*
 * Gives a one-call shortcut that runs a trace query capped at a single point and turns its list
 * result into one location or an error.
 */
package com.lordaren.els.client.api

import com.lordaren.els.model.Either
import com.lordaren.els.model.Filter
import com.lordaren.els.model.LocationWithProps
import com.lordaren.els.model.Result
import com.lordaren.els.model.util.mapFuture
import java.util.concurrent.Future
import kotlin.jvm.JvmStatic

class Sugar {

    companion object {

        @JvmStatic
        fun getLatestLocation(serviceName: String, filter: Filter)
            : Future<Either<Result, LocationWithProps>> {
            // This uses the epoch-seconds overload with no end bound, so query() takes its unix
            // branch, and maxPoints(1) caps the returned list.
            val traceFuture = TraceQueryBuilder()
                .forService(serviceName)
                .setFilter(filter)
                .fromTimeWindow(1)
                .maxPoints(1)
                .query()

            // An error from the query passes through unchanged, an empty list becomes
            // DATA_DOES_NOT_EXIST, and otherwise the first element of the list is returned.
            return traceFuture.mapFuture({ result ->
                if (result is Either.Left) {
                    result
                } else {
                    val locationList = (result as Either.Right).right
                    if (locationList.size == 0) {
                        Either.Left(Result.DATA_DOES_NOT_EXIST)
                    } else {
                        Either.Right(locationList.get(0))
                    }
                }
            })
        }

    }

}
