/*
 * Subscription to named services, carrying a service key and a filter.
 */
package com.lordaren.els.model.message

import com.lordaren.els.model.Filter

class SubscriptionMessage(val serviceKey: String, val serviceNames: Collection<String>, val filter: Filter) : Message
