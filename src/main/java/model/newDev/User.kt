/*
 * User account record: id, email, organisation id, name, account role, device and group id lists
 * and an active flag. The full constructor sets dateModified equal to dateCreated and leaves
 * devices, groups and active at empty, empty and false. The empty constructor also leaves orgId
 * and name unassigned.
 */
package model.newDev

class User {

    constructor()

    constructor(
        id: String,
        email: String,
        dateCreated: Long,
        orgId: String,
        name: Name,
        accountType: AccountType
    ) {
        this.id = id
        this.email = email
        this.dateCreated = dateCreated
        this.dateModified = dateCreated
        this.orgId = orgId
        this.name = name
        this.accountType = accountType
    }

    var id: String = ""
        private set
    var email: String = ""
        private set
    /**
     * SUBACCOUNT applies only to instances from the empty constructor, since the full one requires
     * a role.
     */
    var accountType: AccountType = AccountType.SUBACCOUNT
    var devices: ArrayList<String> = arrayListOf()
    var groups: ArrayList<String> = arrayListOf()
    var active: Boolean = false
    var dateCreated: Long = 0
        private set
    var dateModified: Long = 0
    lateinit var orgId: String
        private set
    lateinit var name: Name
        private set


    enum class AccountType {
        ADMIN,
        GROUP_ACCOUNT,
        SUBACCOUNT;

        /**
         * Returns the receiver constant unchanged.
         */
        fun getAccountType(): AccountType {
            return this
        }
    }

    class Name {
        /**
         * Java sees this getter as getfirstName with a lowercase f, while lastName keeps the
         * default getLastName.
         */
        @get:JvmName("getfirstName")
        lateinit var firstName: String
            private set
        lateinit var lastName: String
            private set

        constructor()

        constructor(firstName: String, lastName: String) {
            this.firstName = firstName
            this.lastName = lastName
        }
    }
}
