/*
 * Collects the settings for a location subscription through chained setters, each of which
 * overwrites one private field, and then passes them to ElsWebSocket.subscribe. The service key,
 * the service names and a handler must all be set before subscribe(). The filter starts as a
 * default Filter(), so it may be left out. Every setter returns the same builder, so the calls can
 * come in any order.
 */
package com.lordaren.els.client.api

import com.lordaren.els.client.model.Subscription
import com.lordaren.els.client.spec.ISubscriptionBuilder
import com.lordaren.els.client.spec.OnNewLocationHandler
import com.lordaren.els.client.transport.ElsWebSocket
import com.lordaren.els.model.Either
import com.lordaren.els.model.Filter
import com.lordaren.els.model.LocationWithProps
import com.lordaren.els.model.Result
import com.lordaren.libs.CollectionUtil
import java.util.concurrent.Future

class SubscriptionBuilder : ISubscriptionBuilder {

    private val TAG = "SubscriptionBuilder"

    private var serviceKey: String? = null
    private var serviceNames: List<String>? = null
    private var handler: OnNewLocationHandler? = null
    private var filter: Filter = Filter()

    override fun setServiceKey(serviceKey: String): SubscriptionBuilder {
        this.serviceKey = serviceKey
        return this
    }

    override fun forService(serviceName: String): SubscriptionBuilder {
        // This replaces any list set earlier with a one-element list: forServices("a", "b")
        // followed by forService("c") leaves just [c].
        forServices(serviceName)
        return this
    }

    override fun forServices(vararg serviceNames: String): SubscriptionBuilder {
        this.serviceNames = serviceNames.asList()
        return this
    }

    override fun setFilter(filter: Filter): SubscriptionBuilder {
        this.filter = filter
        return this
    }

    override fun setSubscriptionHandler(handler: OnNewLocationHandler): SubscriptionBuilder {
        this.handler = handler
        return this
    }

    /**
     * The lambda is wrapped in an OnNewLocationHandler, so subscribe() always passes one handler
     * type whichever overload was used; a later call to either overload replaces it.
     */
    override fun setSubscriptionHandler(handler: (LocationWithProps) -> Unit): SubscriptionBuilder {
        this.handler = object : OnNewLocationHandler {
            override fun onNewLocation(location: LocationWithProps) {
                handler(location)
            }
        }
        return this
    }

    override fun subscribe(): Future<Either<Result, Subscription>> {
        // Each field is read once into a local, so the null checks below smart-cast these locals
        // for the subscribe call.
        val serviceNames = this.serviceNames
        val filter = this.filter
        val handler = this.handler
        val serviceKey = this.serviceKey

        println("$TAG $filter")

        if (serviceNames == null || serviceKey == null || handler == null) {
            // Each value is paired with its name, and the names whose value is null are kept in
            // this fixed order; with only the key set, the message lists serviceNames,
            // locationHandler.
            val fields = listOf(serviceKey, serviceNames, handler)
                .zip(listOf("serviceKey", "serviceNames", "locationHandler"))
                .filter({it.first == null })
                .map({ it.second })

            val fieldsStr = CollectionUtil.intercalate(", ", fields)
            throw IllegalStateException("Fields: $fieldsStr are null")

        } else {
            return ElsWebSocket.subscribe(serviceKey, serviceNames, filter, handler)
        }
    }

}
