/*
 * Shows an animated splash screen and, at the same time, runs a device setup chain: it looks the
 * device up by IMEI, registers it if the lookup returns a 404, and may then fetch an activation
 * code. Navigation waits for both sides. The animation sets splashFinished, and the network
 * callbacks set networking to COMPLETE or FAILURE. Both sides call performNavigation, which does
 * nothing until the animation has finished and a result has arrived. Device fields are saved to
 * SharedPreferences and Variables.DeviceInformation, and the COMPLETE branch reads the saved flags
 * to pick the destination.
 */
package solutions.safemate.safematetracker.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import model.newDev.Device
import solutions.safemate.safematetracker.R
import solutions.safemate.safematetracker.core.Constants
import solutions.safemate.safematetracker.core.Variables
import solutions.safemate.safematetracker.models.DeviceModel
import solutions.safemate.safematetracker.networkLayer.Either
import solutions.safemate.safematetracker.utils.CommonUtils

class SplashScreenFragment : Fragment() {

    private lateinit var icon: ImageView
    private lateinit var title: TextView
    /**
     * The view that slides down and is later faded out; it is looked up in the same inflated
     * layout as icon and title.
     */
    internal lateinit var splashAnimation: RelativeLayout

    internal lateinit var deviceModel: DeviceModel

    /**
     * Lazy because requireActivity() throws before the fragment is attached; it is first used
     * inside performNavigation, after the splash animation has run.
     */
    private val mainThread: Handler by lazy { Handler(requireActivity().mainLooper) }
    /**
     * Set only at the end of the animation chain, so a network result that arrives early cannot
     * navigate away in the middle of the animation.
     */
    private var splashFinished = false
    /**
     * Holds one of the companion constants: it starts at WAITING and is moved to COMPLETE or
     * FAILURE only by the network callbacks.
     */
    internal var networking: String = NETWORK_WAITING
    /**
     * Set after navigate() runs in a fade end action; performNavigation checks it so that a later
     * call does not navigate a second time.
     */
    private var segueCompleted = false

    internal val sharedPreferences: SharedPreferences by lazy {
        CommonUtils.SharedPref.getSharedPreferences()
    }

    companion object {
        const val NETWORK_WAITING   = "WAITING"
        const val NETWORK_FAILURE   = "FAILURE"
        const val NETWORK_COMPLETE = "COMPLETE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the device requests live only as long as the splash screen
        // does.
        deviceModel = ViewModelProvider(this).get(DeviceModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        /** As soon as the splash screen animation has finished,
        we check our setup variables, and navigate when able.*/

        val view = inflater.inflate(R.layout.fragment_splash_screen, container, false)

        this.icon           = view.findViewById(R.id.icon)
        this.title          = view.findViewById(R.id.title)
        this.splashAnimation = view.findViewById(R.id.splah_animation)

        // The animation and the network chain start together here; their order does not matter
        // because performNavigation joins the two.
        animateSplashScreen()
        loadSettings(Variables.DeviceInformation.imei)

        return view
    }
    /**
     * The whole sequence takes about 4 s: a 1.5 s bounce, a 1 s title fade-in and a 1.5 s pause.
     * The slide distance is half the screen height plus 200 px, so a 1920 px display gives
     * translationY = 960 + 200 = 1160.
     */
    private fun animateSplashScreen() {
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)

        splashAnimation.animate()
            .translationY((displayMetrics.heightPixels / 2 + 200).toFloat())             // after around 1.5 seconds, icon and title should be in the vertical center
            .setInterpolator(BounceInterpolator())
            .setDuration(1500)
            .withEndAction{
                title.animate().setDuration(1000).alpha(1.0f).withEndAction{
                    // The handler binds to the looper of the thread that runs the end action,
                    // which is the UI thread for view animations. The delay keeps the title on
                    // screen before the first navigation attempt.
                    Handler().postDelayed({
                        splashFinished = true
                        performNavigation()
                    }, 1500)
                }.start()
            }.start()
    }
    /**
     * Called by both the animation and every network callback; whichever comes second triggers the
     * fade-out and the navigation.
     */
    internal fun performNavigation() {

        if (splashFinished && !segueCompleted) {
            when (networking) {
                NETWORK_WAITING -> Log.i(this::class.java.simpleName, "Waiting for either valid or invalid response")
                // Posted to the main looper because network callbacks may call this method, and
                // view animation must run on the UI thread.
                NETWORK_COMPLETE -> mainThread.post {
                    splashAnimation.animate()
                        .alpha(0.0f)
                        .setInterpolator(LinearInterpolator())
                        .setDuration(700)
                        .withEndAction {
                            when {

                                // The order of checks decides the destination: onboarding is
                                // shown until ONBOARDING_COMPLETE is set; after that an ACTIVE
                                // device goes to location tracking and any other to activation.
                                !sharedPreferences.getBoolean(Constants.ONBOARDING_COMPLETE, false) ->
                                    findNavController().navigate(R.id.action_splashScreenFragment_to_onboardingFragment)
                                sharedPreferences.getBoolean(Constants.ACTIVE, false) ->
                                    findNavController().navigate(R.id.action_splashScreenFragment_to_locationTrackingFragment)
                                else -> findNavController().navigate(R.id.action_splashScreenFragment_to_activationFragment)
                            }
                            segueCompleted = true
                        }
                        .start()
                }
                // When a device request fails, navigation goes straight to location tracking
                // without checking any stored flags.
                NETWORK_FAILURE -> mainThread.post {
                    splashAnimation.animate()
                        .alpha(0.0f)
                        .setInterpolator(LinearInterpolator())
                        .setDuration(700)
                        .withEndAction{
                            findNavController().navigate(R.id.action_splashScreenFragment_to_locationTrackingFragment)
                            segueCompleted = true
                        }
                        .start()
                }
            }
        }
    }


    /**
     * Registers the device with the IMEI as identifier and "PHONE : <imei>" as description. On
     * success it saves the returned fields and then requests an activation code. A failure at
     * either step sets FAILURE.
     */
    fun createDevice() {
        deviceModel.createDevice(Variables.DeviceInformation.imei , Device.DeviceType.CONSUMER, Device.DeviceSpec.WATCH,"SafeMate", "PHONE : " +Variables.DeviceInformation.imei).observe(viewLifecycleOwner, Observer{
            when(it){
                is Either.Right -> {
                    sharedPreferences.edit()
                        .putString(Constants.IMEI, it.b.imei)
                        .putBoolean(Constants.ACTIVE, it.b.active)
                        .putString(Constants.DEVICE_ID, it.b.id)
                        .putString(Constants.ORG_ID, it.b.orgId)
                        .putString(Constants.SOS_NUMBER, it.b.sosnumber)
                        .apply()

                    // The DEVICE_ID saved just above with apply() is already readable here,
                    // because apply() updates the in-memory preferences at once and writes to disk
                    // later.
                    deviceModel.generateActivationCode(sharedPreferences.getString(Constants.DEVICE_ID, "")!!).observe(viewLifecycleOwner, Observer{
                        when(it){
                            is Either.Right -> {
                                sharedPreferences.edit()
                                    .putString(Constants.ACTIVATION_CODE, it.b.activationCode)
                                    .apply()

                                networking = NETWORK_COMPLETE
                                performNavigation()
                            }
                            else -> {
                                networking = NETWORK_FAILURE
                                performNavigation()
                            }
                        }
                    })
                }
                else -> {
                    networking = NETWORK_FAILURE
                    performNavigation()
                }
            }
        })
    }
    /**
     * Relies on loadSettings having stored isActive first. An active device finishes at once
     * without another request and marks setup complete. An inactive one needs an activation code
     * before the state can become COMPLETE.
     */
    fun checkDeviceActivity() {
        if (Variables.DeviceInformation.isActive) {
            Variables.setupComplete = true
            networking = NETWORK_COMPLETE
            performNavigation()
        } else {
            // Reads the DEVICE_ID stored by loadSettings from the lookup result.
            deviceModel.generateActivationCode(sharedPreferences.getString(Constants.DEVICE_ID, "")!!).observe(viewLifecycleOwner, Observer{
                when(it){

                    is Either.Right -> {
                        sharedPreferences.edit()
                            .putString(Constants.ACTIVATION_CODE,it.b.activationCode)
                            .apply()

                        networking = NETWORK_COMPLETE
                        performNavigation()
                    }
                    else -> {
                        networking = NETWORK_FAILURE
                        performNavigation()
                    }
                }
            })
        }
    }
    /**
     * Entry point of the network chain: a successful lookup continues to checkDeviceActivity, a
     * 404 continues to createDevice, and any other result ends in FAILURE.
     */
    private fun loadSettings(imei: String) {
        deviceModel.getDeviceInfo(imei).observe(viewLifecycleOwner, Observer {
            when(it){
                is Either.Right -> {
                    sharedPreferences.edit()
                        .putString(Constants.IMEI, it.b.imei)
                        .putBoolean(Constants.ACTIVE, it.b.active)
                        .putString(Constants.DEVICE_ID, it.b.id)
                        .putString(Constants.ORG_ID, it.b.orgId)
                        .putString(Constants.SOS_NUMBER, it.b.sosnumber)
                        .apply()


                    // Copied into shared state because checkDeviceActivity reads the active flag
                    // from Variables, not from preferences.
                    Variables.DeviceInformation.isActive = it.b.active
                    checkDeviceActivity()
                }
                else -> {
                    // an unknown device is registered instead of treated as a failure
                    if(it is Either.Left && it.a.contains("Status Code: 404")) {
                        // A lookup error that is not a 404, or a failed request (null), falls
                        // through to NETWORK_FAILURE, as do errors from createDevice or
                        // generateActivationCode.
                        createDevice()
                    }else {
                        networking = NETWORK_FAILURE
                        performNavigation()
                    }
                }
            }

        })

    }
}
