/*
 * Holds a signed-in user's id, email and organisation. The full constructor sets dateModified
 * equal to dateCreated, and the empty one leaves every field at its default.
 */
package model

class LoggedInUser {

    var id: String = ""
        private set

    var email: String = ""
        private set

    var orgId: String = ""
        private set

    var dateCreated: Long = 0
        private set

    var dateModified: Long = 0
        private set

    constructor() {}

    constructor(id: String, email: String, orgId: String, dateCreated: Long) {
        this.id = id
        this.email = email
        this.dateCreated = dateCreated
        this.dateModified = dateCreated
        this.orgId = orgId
    }

}
