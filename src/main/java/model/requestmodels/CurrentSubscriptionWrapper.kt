package model.requestmodels

import androidx.annotation.Keep

/**
 * Every field has a default, so this can be built with no arguments; zeroes and empty strings mean
 * unset.
 */
@Keep
class CurrentSubscriptionWrapper(
    val billingType: String = "",
    val currentPeriodStart: Long = 0L,
    val currentPeriodEnd: Long = 0L,
    //The date of the creation of the subscription
    val created: Long = 0L,
    val quantity: Int = 0,

    val status: String = "",

    val usageType: String = "",

    val nickname: String = ""
)
