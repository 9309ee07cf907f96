/*
 * Keeps a payment card's brand, country, owner, funding type, last four digits and expiry. Only
 * the full constructor sets these values.
 */
package model

class SafeMateCard {

    var id: String = ""
        private set

    var brand: String = ""
        private set

    var country : String = ""
        private set

    var customerId: String = ""
        private set

    /**
     * Without the full constructor, funding is "credit" and last4 is "0000".
     */
    var funding : String = "credit"
        private set

    var last4 : String = "0000"
        private set

    /**
     * The empty constructor leaves expMonth and expYear at 0, not at a real date.
     */
    var expMonth : Int = 0
        private set

    var expYear : Int = 0
        private set

    constructor(id: String, brand: String, country: String, customerId: String, expMonth: Int, expYear: Int, funding: String,
                last4: String) {

        this.id = id
        this.brand = brand
        this.country = country
        this.customerId = customerId
        this.expMonth = expMonth
        this.expYear = expYear
        this.funding = funding
        this.last4 = last4
    }
    constructor() {}


}
