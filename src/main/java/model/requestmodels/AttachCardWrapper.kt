/*
 * Request body linking a card to a customer and an organisation.
 */
package model.requestmodels

import androidx.annotation.Keep

@Keep
class AttachCardWrapper(
    val cardId: String = "",
    val customerId: String = "",
    val organisationId: String = ""
)
