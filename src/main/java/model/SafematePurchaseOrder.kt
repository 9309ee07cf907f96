/*
 * Holds one purchase record: ids for the order, charge and organisation, buyer email, billing
 * address lines, cart entries, card, currency, paid flag and purchase date. Every setter is
 * private, so values are fixed once a constructor has run. The no-arg form leaves empty strings,
 * empty lists, false and 0.
 */
package model

import model.requestmodels.ShoppingCartWrapper

class SafematePurchaseOrder() {

    var id: String = ""
        private set
    var organisationId: String = ""
        private set

    var chargeId: String = ""
        private set
    var email: String = ""
        private set

    var billingAddress: List<String> = ArrayList()
        private set
    var shoppingCart: List<ShoppingCartWrapper> = ArrayList()
        private set
    var safeMateCard: SafeMateCard = SafeMateCard()
        private set
    var currency: String = ""
        private set
    /**
     * Names the JVM getter getIsPaid instead of Kotlin's default isPaid for an is-prefixed
     * property.
     */
    @get:JvmName("getIsPaid")
    var isPaid: Boolean = false
        private set
    var purchaseDate: Long = 0L
        private set


    /**
     * Positional callers must follow this parameter order, which differs from the order the
     * properties are declared in.
     */
    constructor(
        id: String,
        chargeId: String,
        email: String,
        isPaid: Boolean,
        currency: String,
        organisationId: String,
        billingAddress: List<String>,
        shoppingCart: List<ShoppingCartWrapper>,
        safeMateCard: SafeMateCard,
        purchaseDate: Long

    ) : this() {
        this.id = id
        this.chargeId = chargeId
        this.billingAddress = billingAddress
        this.shoppingCart = shoppingCart
        this.safeMateCard = safeMateCard
        this.organisationId = organisationId
        this.isPaid = isPaid
        this.currency = currency
        this.email = email
        this.purchaseDate = purchaseDate
    }
}
