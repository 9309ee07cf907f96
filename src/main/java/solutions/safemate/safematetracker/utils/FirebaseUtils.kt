/*
 * Gives callers the shared instance from FirebaseFirestore.getInstance().
 */
package solutions.safemate.safematetracker.utils

import com.google.firebase.firestore.FirebaseFirestore

class FirebaseUtils {

    object FirebaseInstance {
        fun getFirestore(): FirebaseFirestore = FirebaseFirestore.getInstance()
    }
}
