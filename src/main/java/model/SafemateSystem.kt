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

            // Versions are compared part by part as integers, from the left
            val currentVersion = this.version.split(".").map { it.toInt() }
            val versionToCheck = versionNameToCheck.split(".").map { it.toInt() }

            // True when the checked version is equal or newer, e.g. "1.10.0" >= "1.9.9" (10 > 9).
            (versionToCheck.zip(currentVersion).map { (check, current) -> check.compareTo(current) }.firstOrNull { it != 0 } ?: 0) >= 0
        }

    }
}
