package solutions.safemate.safematetracker.utils

import android.content.SharedPreferences

class CommonUtils {

    /**
     * The app's preferences (Constants.SPKEY), given by MainActivity before any fragment reads
     * them.
     */
    object SharedPref {
        private lateinit var preferences: SharedPreferences

        fun setSharedPreferences(preferences: SharedPreferences) {
            this.preferences = preferences
        }

        fun getSharedPreferences(): SharedPreferences = preferences
    }
}
