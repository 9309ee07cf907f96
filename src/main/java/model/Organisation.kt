/*
 * Describes an organisation, including its shopping cart, billing address lines, payment
 * subscription and join code. The full constructor makes a new random join code each time it runs.
 * The empty constructor leaves the code as "" and organisationName unset.
 */
package model

import java.security.SecureRandom

class Organisation {

    var id: String = ""
        private set

    /**
     * LinkedHashMap keeps the cart's keys in the order they were added, and each key maps to an
     * Int.
     */
    var shoppingCart: MutableMap<String, Int> = LinkedHashMap()
        private set

    var billingAddress: MutableList<String> = ArrayList()
        private set

    var subscription: Subscription = Subscription()
        private set

    var joinCode: String = ""
        private set

    lateinit var organisationName: String
        private set
    var dateCreated: Long = 0
        private set

    var dateModified: Long = 0
        private set

    constructor(id: String, organisationName: String,
                subscriptionData: Subscription, dateCreated: Long) {
        this.id = id
        this.organisationName = organisationName
        this.dateCreated = dateCreated
        this.dateModified = dateCreated
        this.shoppingCart = LinkedHashMap()
        this.billingAddress = ArrayList()
        this.subscription = subscriptionData
        // Each object built with this constructor gets its own code. Two organisations made from
        // the same arguments will almost surely have different codes.
        this.joinCode = generateCode()
    }

    constructor()

    class Subscription {
        lateinit var customerId: String
            private set
        lateinit var subscriptionId: String
            private set
        lateinit var cardId: String
            private set

        // When no card is passed, cardId is "". With the empty constructor, all three fields stay
        // unset and throw if read.
        constructor(customerId: String, subscriptionId: String, cardId: String = "") {
            this.customerId = customerId
            this.subscriptionId = subscriptionId
            this.cardId = cardId
        }

        constructor()
    }

    // Generates a random 8-char alphanumeric join code
    private fun generateCode(): String {
        val abc = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"
        val code = StringBuilder()
        val random = SecureRandom()
        while (code.length < 8) {
            // nextFloat is in [0, 1), so multiplying it by the 62 characters and truncating gives
            // an index from 0 to 61. For example, 0.5 gives 31, which is 'F'.
            code.append(abc[(random.nextFloat() * abc.length).toInt()])
        }
        return code.toString()
    }
}
