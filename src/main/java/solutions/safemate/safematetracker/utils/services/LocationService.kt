/*
 * Runs GPS tracking as a sticky service. Every start command and every frequency broadcast drops
 * the old update request and registers a new one at the current Variables.uploadFrequency. Each
 * fix moves current to previous in Variables, stamps the time and count, sends
 * ACTION_LOCATION_BROADCAST locally and then uploads. The ELS config is set at most once per
 * process, in onCreate. The uploader is built lazily on the first fix, so the IMEI is read then.
 * onDestroy undoes both the update request and the receiver registration.
 */
package solutions.safemate.safematetracker.utils.services

import android.annotation.SuppressLint
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.telephony.TelephonyManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lordaren.els.client.Els
import com.lordaren.els.client.ElsConfig
import com.lordaren.els.client.api.LocationUploader
import com.mapbox.mapboxsdk.geometry.LatLng

import java.util.Date

import model.newDev.Device

import solutions.safemate.safematetracker.BuildConfig
import solutions.safemate.safematetracker.core.Constants
import solutions.safemate.safematetracker.core.Variables

/**
 * Takes fixes from the GPS provider every Variables.uploadFrequency seconds, keeps the current one
 * in Variables, broadcasts it and uploads it with the IMEI to the location service (ELS).
 */
class LocationService : Service(), LocationListener {

    private val binder = ServiceBinder()
    private val locationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    // When started at boot no activity has set the IMEI, so it is read here as MainActivity does.
    @delegate:SuppressLint("MissingPermission", "HardwareIds")
    private val uploader by lazy {
        // Because the uploader is lazy, this runs once, on the first fix; the IMEI captured here
        // stays on the uploader for the life of the service.
        if (Variables.DeviceInformation.imei.isEmpty())
            Variables.DeviceInformation.imei = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).imei ?: ""
        // The same uploader serves every fix; each fix only sets new coordinates on it before
        // uploading.
        LocationUploader().setService(Device.ServiceName.SafeMate.name)
            .withProperty("imei", Variables.DeviceInformation.imei)
    }

    // A frequency submitted in FrequencyUploadDialog applies from the next fix on.
    private val frequencyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The new request reads Variables.uploadFrequency, so the sender must update that
            // value before broadcasting.
            getLocation()
        }
    }

    inner class ServiceBinder : Binder() {
        fun getService(): LocationService = this@LocationService
    }

    override fun onCreate() {
        super.onCreate()
        // Els.elsConfig is process-wide, so a config that is already set is kept. Otherwise the
        // host comes from the els.host property or BuildConfig.ELS, and els.port (default 80) is
        // used for both ports.
        if (Els.elsConfig == null) {
            val port = Integer.getInteger("els.port", 80)
            Els.elsConfig = ElsConfig(System.getProperty("els.host", BuildConfig.ELS), ELS_HTTP_PATH, port, port)
        }
        // This goes through the local broadcast manager, so only broadcasts sent in this process
        // reach the receiver; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(frequencyReceiver, IntentFilter(Constants.ACTION_SEEK_BAR_BROADCAST))
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeat starts, such as the boot receiver's, also land here; getLocation removes the old
        // request first, so requests never pile up.
        getLocation()
        // After the system kills the service, it recreates it with a null intent, which this
        // method doesn't read.
        return START_STICKY
    }

    @SuppressLint("MissingPermission")
    fun getLocation() {
        // Removing first leaves a single request. With frequency 3 the minTime is 3000 ms; after
        // the frequency becomes 10 and the broadcast arrives, only a 10000 ms request remains. A
        // minDistance of 0 leaves the interval as the only throttle.
        locationManager.removeUpdates(this)
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Variables.uploadFrequency * 1000L, 0f, this)
    }

    override fun onLocationChanged(location: Location) {
        // Shifting before overwriting keeps the last two fixes in Variables.
        Variables.previousLocation = Variables.currentLocation
        Variables.currentLocation = LatLng(location.latitude, location.longitude)
        Variables.currentTime = Constants.TIME_FORMAT.format(Date())
        Variables.locationCount++
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(Constants.ACTION_LOCATION_BROADCAST))
        // This runs after Variables and the broadcast are updated, so listeners learn of the fix
        // whatever the upload's outcome.
        uploader.setLocation(location.latitude, location.longitude).upload()
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { }

    override fun onProviderEnabled(provider: String) { }

    override fun onProviderDisabled(provider: String) { }

    override fun onDestroy() {
        // The GPS updates stop before the receiver is removed, so no fix or frequency change
        // reaches the service once it is destroyed.
        locationManager.removeUpdates(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(frequencyReceiver)
        super.onDestroy()
    }

    companion object {
        // ELS serves HTTP under this path, as Constants.BASE_URL shows.
        private const val ELS_HTTP_PATH = "trackerservice"
    }
}
