/*
 * Organisation record linking member user ids, device ids, billing address, shopping cart,
 * subscription details and a random join code. The full constructor stamps both dates with
 * dateCreated, gives the cart, address and lists fresh empty collections, and draws the join code
 * from generateCode. The empty constructor leaves joinCode empty and organisationName
 * uninitialised.
 */
package model.newDev

import java.security.SecureRandom

class Organisation {

    var id: String = ""
        private set
    var shoppingCart: Map<String, Int> = mutableMapOf<String, Int>()
        private set
    /**
     * Only the setter is renamed for Java, to setBillingAdress; the getter stays
     * getBillingAddress.
     */
    @set:JvmName("setBillingAdress")
    var billingAddress: List<String> = mutableListOf<String>()
    var subscription: Subscription = Subscription()
        private set
    var joinCode: String = ""
        private set
    var devices: ArrayList<String> = arrayListOf<String>()
    var users: ArrayList<String> = arrayListOf<String>()
    lateinit var organisationName: String
        private set
    var dateCreated: Long = 0
        private set
    var dateModified: Long = 0
        private set

    constructor()

    constructor(
        id: String,
        organisationName: String,
        subscriptionData: Subscription,
        dateCreated: Long
    ) {
        this.id = id
        this.organisationName = organisationName
        this.dateCreated = dateCreated
        dateModified = dateCreated
        shoppingCart = mutableMapOf<String, Int>()
        billingAddress = mutableListOf<String>()
        subscription = subscriptionData
        joinCode = generateCode()
        devices = arrayListOf<String>()
        users = arrayListOf<String>()
    }


    // Builds an 8-character alphanumeric join code
    private fun generateCode(): String {
        val charset = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"
        val code = StringBuilder()
        val rand = SecureRandom()

        // Each pass appends exactly one character, so the result is always 8 characters long.
        while (code.length < 8) {
            // nextFloat lies in [0, 1), so scaling by the 62-character charset and truncating
            // gives 0 to 61, always a valid index; for example 0.5 gives 31.
            val index = (rand.nextFloat() * charset.length).toInt()
            code.append(charset[index])
        }

        return code.toString()
    }


    class Subscription {

        lateinit var subscriptionId: String
            private set
        lateinit var customerId: String
            private set
        lateinit var cardId: String
            private set

        constructor()

        /**
         * cardId defaults to an empty string when omitted; after the empty constructor all three
         * ids are unassigned and reading any of them throws.
         */
        constructor(customerId: String, subscriptionId: String, cardId: String = "") {
            this.subscriptionId = subscriptionId
            this.customerId = customerId
            this.cardId = cardId
        }
    }
}
