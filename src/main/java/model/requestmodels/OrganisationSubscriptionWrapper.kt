/*
 * Pairs an organisation with its current subscription, each defaulting to a freshly built empty
 * instance.
 */
package model.requestmodels

import androidx.annotation.Keep
import model.Organisation

@Keep
class OrganisationSubscriptionWrapper(
    val organisation: Organisation = Organisation(),
    val currentSubscriptionWrapper: CurrentSubscriptionWrapper = CurrentSubscriptionWrapper()
)
