/*
 * Named list of device id strings tied to one organisation id; the full constructor keeps a
 * reference to the caller's list, so later changes to it show here.
 */
package model.newDev

class Group {

    constructor()

    constructor(id: String, name: String, orgId: String, devices: ArrayList<String>) {
        this.id = id
        this.name = name
        this.orgId = orgId
        this.devices = devices
    }

    var id: String = ""
    var name: String = ""
    lateinit var orgId: String
    var devices: ArrayList<String> = arrayListOf<String>()

}
