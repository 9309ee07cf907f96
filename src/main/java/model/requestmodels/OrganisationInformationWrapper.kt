/*
 * Holds an organisation together with a list of users and an integer. These are set either through
 * the two-argument constructor or by assigning the lateinit properties after using the empty
 * constructor.
 */
package model.requestmodels

import model.Organisation
import model.SafeMateUser

//value wrapper
class OrganisationInformationWrapper {
    //the organisation
    lateinit var organisation: Organisation

    //the users and the account admin
    lateinit var usersDevicePair: Pair<List<SafeMateUser>, Int>

    /**
     * Leaves both properties unset, so calling either getter before assigning them throws
     * UninitializedPropertyAccessException.
     */
    constructor()

    constructor(organisation: Organisation, usersDevicePair: Pair<List<SafeMateUser>, Int>) {
        this.organisation = organisation
        this.usersDevicePair = usersDevicePair
    }

    fun getOrganisationValue(): Organisation {
        return organisation
    }

    fun getUsersDevicePairValue(): Pair<List<SafeMateUser>, Int> {
        return usersDevicePair
    }
}
