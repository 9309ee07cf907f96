package model

import model.excpetion.IllegalVersionException

/**
 * Holds the current version string, which is expected in the three-part "x.y.z" form.
 */
class SafemateSystem() {
    var version: String = ""
        private set

    private val versionSize = 3


    constructor(version: String) : this() {
        this.version = version
    }

    fun checkVersion(versionNameToCheck: String): Boolean {

        // Only the number of dot-separated parts is checked here; a non-numeric part makes toInt
        // throw NumberFormatException instead.
        return if (versionNameToCheck.split(".").size != versionSize) {
            throw IllegalVersionException("Please input the correct version format (e.g 1.0.0)")
        } else {

            // Versions are compared as integers with the dots removed
            val currentVersion = this.version.replace(".", "", ignoreCase = true).toInt()
            val versionToCheck = versionNameToCheck.replace(".", "", ignoreCase = true).toInt()

            // True when the checked version is equal or newer, e.g. "1.2.0" -> 120 >= "1.1.9" ->
            // 119.
            versionToCheck >= currentVersion
        }

    }
}
