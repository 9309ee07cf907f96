/*
 * Declares a chained builder for subscriptions; each setter returns the builder, and subscribe()
 * gives a Future holding either a Result or a Subscription.
 */
package com.lordaren.els.client.spec

import com.lordaren.els.client.model.Subscription
import com.lordaren.els.model.Either
import com.lordaren.els.model.Filter
import com.lordaren.els.model.LocationWithProps
import com.lordaren.els.model.Result

import java.util.concurrent.Future

interface ISubscriptionBuilder {
    fun forService(serviceName: String): ISubscriptionBuilder
    fun forServices(vararg serviceNames: String): ISubscriptionBuilder
    fun setServiceKey(serviceKey: String): ISubscriptionBuilder
    fun setSubscriptionHandler(handler: OnNewLocationHandler): ISubscriptionBuilder
    /**
     * This lambda overload takes the same LocationWithProps argument as
     * OnNewLocationHandler.onNewLocation.
     */
    fun setSubscriptionHandler(handler: (LocationWithProps) -> Unit): ISubscriptionBuilder
    fun setFilter(filter: Filter): ISubscriptionBuilder

    fun subscribe(): Future<Either<Result, Subscription>>
}
