/*
 * Builds a trace query for one service from chained setters that store optional fields; query()
 * then checks these fields and sends them through a new HttpSocket. The time window can be given
 * as ISO 8601 strings or as epoch seconds. The setters refuse to mix the two formats once either
 * start value is stored. Only the service and a start time are required: the filter falls back to
 * a default Filter(), and the point limits are passed as null when unset.
 */
package com.lordaren.els.client.api

import com.lordaren.els.client.spec.ITraceQueryBuilder
import com.lordaren.els.client.transport.HttpSocket
import com.lordaren.els.model.Either
import com.lordaren.els.model.Filter
import com.lordaren.els.model.LocationWithProps
import com.lordaren.els.model.Result
import java.util.concurrent.Future

class TraceQueryBuilder() : ITraceQueryBuilder {

    private var iso8601From: String? = null
    private var iso8601To: String? = null
    private var unixTimeSecFrom: Long? = null
    private var unixTimeSecTo: Long? = null
    private var service: String? = null
    private var filter: Filter? = null
    private var maxPoints: Int? = null
    private var maxPointsEarliest: Int? = null

    companion object {
        /**
         * Every fromTimeWindow overload throws this when the start value of the other format is
         * already stored.
         */
        private val ERR_MIX_ISO_EPOCH = "Please use either iso8601 or unixtime, no mixing!"
    }

    override fun forService(serviceName: String): ITraceQueryBuilder {
        this.service = serviceName
        return this
    }

    override fun setFilter(filter: Filter): TraceQueryBuilder {
        this.filter = filter
        return this
    }

    /**
     * Only the start is checked and replaced, and repeated calls in the same format are allowed;
     * an end stored by an earlier two-argument call stays, so fromTimeWindow("a", "b") followed by
     * fromTimeWindow("c") queries from c to b.
     */
    override fun fromTimeWindow(iso8601From: String): TraceQueryBuilder {
        if (this.unixTimeSecFrom != null) {
            throw IllegalStateException(ERR_MIX_ISO_EPOCH)
        } else {
            this.iso8601From = iso8601From
        }
        return this
    }

    override fun fromTimeWindow(unixTimeSecFrom: Long): TraceQueryBuilder {
        if (this.iso8601From != null) {
            throw IllegalStateException(ERR_MIX_ISO_EPOCH)
        } else {
            this.unixTimeSecFrom = unixTimeSecFrom
        }
        return this
    }

    override fun fromTimeWindow(iso8601From: String, iso8601To: String): TraceQueryBuilder {
        if (this.unixTimeSecFrom != null) {
            throw IllegalStateException(ERR_MIX_ISO_EPOCH)

        } else {
            this.iso8601From = iso8601From
            this.iso8601To = iso8601To
        }
        return this
    }

    override fun fromTimeWindow(unixTimeSecFrom: Long, unixTimeSecTo: Long): TraceQueryBuilder {
        if (this.iso8601From != null) {
            throw IllegalStateException(ERR_MIX_ISO_EPOCH)
        } else {
            this.unixTimeSecFrom = unixTimeSecFrom
            this.unixTimeSecTo = unixTimeSecTo
        }
        return this
    }

    override fun maxPoints(n: Int): TraceQueryBuilder {
        // The value is stored as given with no range check; it stays null until called, and
        // getTrace receives it as is.
        this.maxPoints = n
        return this
    }

    override fun maxPointsEarliest(n: Int): TraceQueryBuilder {
        this.maxPointsEarliest = n
        return this
    }



    override fun query(): Future<Either<Result, List<LocationWithProps>>> {
        // The service is the only field whose absence fails before the time window is examined.
        val service = this.service ?: throw IllegalStateException("Service is null, please call setService()")
        val filter = this.filter ?: Filter()

        val unixTimeSecFrom = this.unixTimeSecFrom
        val unixTimeSecTo = this.unixTimeSecTo
        val iso8601From = this.iso8601From
        val iso8601To = this.iso8601To

        val socket = HttpSocket()
        // The setters keep at most one of the two start values non-null, so at most one branch
        // matches; the matching end value is passed along even when it is null.
        if (unixTimeSecFrom != null) {
            return socket.getTrace(service, filter, maxPoints, maxPointsEarliest, unixTimeSecFrom, unixTimeSecTo)

        } else if (iso8601From != null) {
            return socket.getTrace(service, filter, maxPoints, maxPointsEarliest, iso8601From, iso8601To)
        } else {
            throw IllegalStateException("Time window not set, please call fromTimeWindow()")
        }
    }
}
