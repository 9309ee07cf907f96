/*
 * Models a user account with its organisation, name, join date, email, account type and an
 * optional billing customer id. Only the constructors set most fields. organisationId and
 * accountType can be changed at any time.
 */
package model

class SafeMateUser {

    /**
     * Neither constructor sets organisationId, so it must be assigned before it is read, or the
     * read throws.
     */
    lateinit var organisationId: String
    var id: String = ""
        private set
    var accountType: AccountType = AccountType.SUBACCOUNT
    lateinit var name: Name
        private set
    var dateJoined: Long = 0
        private set
    /**
     * It is nullable and private. getbraintreeCustomerId is the only way to read it.
     */
    private var braintreeCustomerId: String? = null
    lateinit var email: String
        private set

    enum class AccountType {
        ADMIN,
        SUBACCOUNT;

        fun getAccountType()
                = this
    }

    constructor(id: String, name: Name, dateJoined: Long,
                braintreeCustomerId: String? = null, email: String, accountType: AccountType) {
        this.id = id
        this.name = name
        this.dateJoined = dateJoined
        this.braintreeCustomerId = braintreeCustomerId
        this.email = email
        this.accountType = accountType
    }

    constructor()

    fun getbraintreeCustomerId(): String? = braintreeCustomerId

    class Name {
        /**
         * firstName is private and is read only through getfirstName. That method throws if the
         * empty constructor was used and the field was never set.
         */
        private lateinit var firstName: String
        lateinit var lastName: String
            private set

        constructor(firstName: String, lastName: String) {
            this.firstName = firstName
            this.lastName = lastName
        }

        constructor()

        fun getfirstName(): String = firstName
    }
}
