/*
 * Hosts the two-page activation pager with its dots and watches the Firestore "devices"
 * collection. The watch starts in onCreate and is removed in onDestroy, so it outlives the view.
 * When the document whose id matches the stored DEVICE_ID changes to active with a non-empty
 * orgId, the fragment sets the first-location flag, detaches the watch and navigates to location
 * tracking.
 */
package solutions.safemate.safematetracker.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager

import com.afollestad.viewpagerdots.DotsIndicator
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

import solutions.safemate.safematetracker.MainActivity
import solutions.safemate.safematetracker.R
import solutions.safemate.safematetracker.core.Constants
import solutions.safemate.safematetracker.core.Variables
import solutions.safemate.safematetracker.utils.CommonUtils
import solutions.safemate.safematetracker.utils.FirebaseUtils

import timber.log.Timber

/**
 * Implements the snapshot listener itself, so `this` is passed to addSnapshotListener.
 */
class ActivationFragment : Fragment(), EventListener<QuerySnapshot> {

    private val sharedPreferences by lazy { CommonUtils.SharedPref.getSharedPreferences() }
    private lateinit var viewPager: ViewPager
    private lateinit var tabDots: DotsIndicator
    /**
     * Stays null until onCreate. Keeping the registration lets it be removed both on destroy and
     * right before navigating.
     */
    private var devicesListener: ListenerRegistration? = null

    /**
     * The listener is removed in onDestroy, so it stops firing once the fragment is gone.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Listen for changes to the device documents
        devicesListener = FirebaseUtils.FirebaseInstance.getFirestore()
            .collection("devices")
            .addSnapshotListener(this)
        (activity as MainActivity).setStatusBarTextDark()
    }

    override fun onDestroy() {
        devicesListener?.remove()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_activation, container, false)
        viewPager = view.findViewById(R.id.activation_view_pager)
        // childFragmentManager makes the page fragments belong to this fragment rather than to the
        // activity.
        viewPager.adapter = ActivationPageAdapter(childFragmentManager)
        tabDots = view.findViewById(R.id.tab_dot)
        tabDots.attachViewPager(viewPager)
        return view
    }

    override fun onEvent(querySnapshot: QuerySnapshot?, firebaseFirestoreException: FirebaseFirestoreException?) {
        // Errors are only logged, and the screen stays as it is.
        if (firebaseFirestoreException != null)
            Timber.e("FIREBASE EXCEPTION : $firebaseFirestoreException")
        else if (querySnapshot != null && !querySnapshot.isEmpty) {
            for (dc in querySnapshot.documentChanges) {
                // Only MODIFIED changes count. Firestore reports every existing document as ADDED
                // in the first snapshot, so a device that is already active when the screen opens
                // does not navigate here.
                if (dc.type == DocumentChange.Type.MODIFIED) {
                    // If no device id is stored, the comparison is made against an empty string.
                    if (dc.document.getString("id") == sharedPreferences.getString(Constants.DEVICE_ID, "")) {
                        // The !! throws if the matched document has no boolean "active" field.
                        val isActivated = dc.document.getBoolean("active")!!
                        if (isActivated) {
                            // The !! throws if an active document has no "orgId" string.
                            val orgId = dc.document.getString("orgId")!!
                            if (orgId.isNotEmpty()) {

                                // Variables.serviceFirstLocation is set before switching to
                                // location tracking.
                                Variables.serviceFirstLocation = true
                                // Later changes must not navigate again from the new destination.
                                devicesListener?.remove()
                                findNavController().navigate(R.id.action_activationFragment_to_locationTrackingFragment)
                            }
                        }
                    }
                }
            }


        }
    }


}
