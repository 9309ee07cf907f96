/*
 * Prepares the app's shared state before any screen reads it. Before the superclass onCreate runs,
 * it hands the private preferences to CommonUtils.SharedPref and stores the phone's IMEI in
 * Variables. It also offers two helpers: a check of whether a given service is running, and a
 * switch to dark status bar text.
 */
package solutions.safemate.safematetracker

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import solutions.safemate.safematetracker.core.Constants
import solutions.safemate.safematetracker.core.Variables
import solutions.safemate.safematetracker.utils.CommonUtils

/**
 * Hosts the navigation graph, whose start is the splash screen. The preferences and the IMEI are
 * in place before the fragments are created.
 */
class MainActivity : AppCompatActivity() {

    @SuppressLint("MissingPermission", "HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        CommonUtils.SharedPref.setSharedPreferences(getSharedPreferences(Constants.SPKEY, Context.MODE_PRIVATE))
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // A null IMEI is stored as an empty string, which LocationService takes as not yet set and
        // reads again.
        Variables.DeviceInformation.imei = telephonyManager.imei ?: ""
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    @Suppress("DEPRECATION")
    fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches on the fully qualified class name. Since Android O, this list holds only this
        // app's own services.
        return activityManager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }

    @Suppress("DEPRECATION")
    fun setStatusBarTextDark() {
        // ORs the flag into the current visibility, so flags that are already set stay set.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
