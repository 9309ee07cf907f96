/*
 * Exercises the tracking screen of MainActivity: the drawer's details, the tracking button and
 * LocationService, binding to a service that is already running, the location permission request,
 * the map and its centre button, the upload frequency dialog and the start-up toggle with
 * BootUpReceiver. Each test registers an active device with onboarding done, so the splash routes
 * to tracking. Results are read from Robolectric's shadows of the application and the activity.
 * The frequency test sets Variables.uploadFrequency back to 3 at its end.
 */
package solutions.safemate.safematetracker

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.button.MaterialButton
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import solutions.safemate.safematetracker.core.Constants
import solutions.safemate.safematetracker.core.Variables
import solutions.safemate.safematetracker.fragments.FrequencyUploadDialog
import solutions.safemate.safematetracker.utils.services.BootUpReceiver
import solutions.safemate.safematetracker.utils.services.LocationService

@RunWith(RobolectricTestRunner::class)
class TrackingScreenTest {

    private val imei = "imei-${System.nanoTime()}"

    @After
    fun end() = endApp()
    private val application by lazy { RuntimeEnvironment.getApplication() }

    /** An active device with onboarding done opens on the tracking screen. */
    private fun openTracking(grantLocation: Boolean = true): MainActivity {
        // Reading StandIns.els starts that server and sets its host and port system properties
        // before the app launches.
        StandIns.els
        StandIns.registerDevice(imei, active = true)
        preferences().edit().putBoolean(Constants.ONBOARDING_COMPLETE, true).commit()
        // Passing false leaves the permission ungranted, so a test can watch the activity request
        // it.
        if (grantLocation) shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return launchApp(imei).also { assertEquals(R.id.locationTrackingFragment, it.destinationAfterSplash()) }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun drawerAndTrackingButtonStartAndStopTheService() {
        val activity = openTracking()
        // The screen starts LocationService as soon as it opens, before any button is pressed.
        assertEquals(LocationService::class.java.name, shadowOf(application).nextStartedService.component!!.className)
        assertEquals(imei, activity.text(R.id.device_imei))
        assertEquals("org-1", activity.text(R.id.organisation_text))
        // The drawer label shows whatever Variables.uploadFrequency holds when the screen opens.
        assertEquals("Every ${Variables.uploadFrequency} Seconds", activity.text(R.id.upload_frequency))
        assertEquals("Version 2.0.1", activity.text(R.id.version_text))

        val button = activity.findViewById<MaterialButton>(R.id.tracking_button)
        assertEquals("Start Tracking", button.text.toString())
        // Each click flips the label; start and stop are read from the shadow application's queues
        // of started and stopped services.
        button.performClick()
        assertEquals(LocationService::class.java.name, shadowOf(application).nextStartedService.component!!.className)
        assertEquals("Stop Tracking", button.text.toString())
        button.performClick()
        assertEquals(LocationService::class.java.name, shadowOf(application).nextStoppedService.component!!.className)
        assertEquals("Start Tracking", button.text.toString())

        // Back on the tracking screen moves the task to the back instead of finishing the
        // activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }

    /** LocationService runs before the app opens, and binding to it reaches it. */
    private fun runService() {
        StandIns.els
        val name = ComponentName(application, LocationService::class.java)
        // The service is created outside the app and made to appear in ActivityManager's list of
        // running services, and any bindService for its name gets the service's own binder, so the
        // app finds it and binds to it.
        val service = Robolectric.buildService(LocationService::class.java).create().get()
        shadowOf(application.getSystemService(ActivityManager::class.java))
            .setServices(listOf(ActivityManager.RunningServiceInfo().apply { this.service = name }))
        shadowOf(application).setComponentNameAndServiceForBindService(name, service.onBind(null))
    }

    @Test
    fun runningServiceIsBoundAndShownAsTracking() {
        runService()
        val activity = openTracking()
        // With the service already running, the button shows Stop Tracking at once and the bind
        // callback shows the toast.
        assertEquals("Stop Tracking", activity.text(R.id.tracking_button))
        assertEquals("Location Service Connected", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun missingLocationPermissionIsAskedFor() {
        runService()
        val activity = openTracking(grantLocation = false)
        // Robolectric shows no permission dialog, so the test grants the permission itself and
        // then replays the result callback.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Location Service Connected" }
        // assertSame shows that no second permission request was made after the grant.
        assertSame(request, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun firstFixShowsTheMapAndCentreButtonJumpsBackAfterAFarPan() {
        val activity = openTracking()
        val centre = activity.findViewById<ImageView>(R.id.center_button)
        centre.performClick()
        // Setting these fields and sending ACTION_LOCATION_BROADCAST gives the screen a first fix;
        // the wait ends once the app clears initialLocation.
        Variables.initialLocation = true
        Variables.currentLocation = LatLng(51.5, -0.12)
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(Constants.ACTION_LOCATION_BROADCAST))
        waitUntil { !Variables.initialLocation }
        var map: MapboxMap? = null
        // The map is reached through getMapAsync, and waitUntil runs the looper until the callback
        // has stored it.
        activity.findViewById<MapView>(R.id.map_view).getMapAsync { map = it }
        waitUntil { map != null }
        assertEquals(51.5, map!!.cameraPosition.target.latitude, 0.0)
        assertTrue(map!!.locationComponent.isLocationComponentEnabled)

        // Panning to latitude 55 from 51.5 is about 390 km north by LatLng.distanceTo, or 3.5
        // degrees times about 111.3 km, and it turns the centre icon, read from the view's tag, to
        // gps_not_fixed.
        map!!.cameraPosition = CameraPosition.Builder().target(LatLng(55.0, -0.12)).zoom(13.0).build()
        assertEquals(R.drawable.ic_baseline_gps_not_fixed, centre.tag)
        centre.performClick()
        // Pressing centre moves the camera back to the fix and sets currentCenter to
        // currentLocation.
        assertEquals(R.drawable.ic_baseline_gps_fixed, centre.tag)
        assertEquals(51.5, map!!.cameraPosition.target.latitude, 0.0)
        assertEquals(Variables.currentLocation, Variables.currentCenter)
    }

    @Test
    fun frequencyDialogSetsTheUploadFrequency() {
        val activity = openTracking()
        activity.findViewById<View>(R.id.edit_frequency).performClick()
        waitUntil { dialog(activity) != null }
        val dialog = dialog(activity)!!
        // Moving the seek bar to 12 changes Variables.uploadFrequency at once, before submit;
        // submitting dismisses the dialog and the drawer label then reads 12.
        dialog.input.progress = 12
        assertEquals(12, Variables.uploadFrequency)
        dialog.submitButton.performClick()
        waitUntil { dialog(activity) == null }
        assertEquals("Every 12 Seconds", activity.text(R.id.upload_frequency))

        activity.findViewById<View>(R.id.edit_frequency).performClick()
        waitUntil { dialog(activity) != null }
        // The close button also dismisses the dialog.
        dialog(activity)!!.closeButton.performClick()
        waitUntil { dialog(activity) == null }
        // Puts uploadFrequency back to 3 after this test changed it to 12.
        Variables.uploadFrequency = 3
    }

    /**
     * Finds the dialog by its Seek Bar tag in the child fragment manager of the nav host's current
     * fragment; it is null once the dialog is dismissed.
     */
    private fun dialog(activity: MainActivity) = activity.supportFragmentManager.primaryNavigationFragment!!
        .childFragmentManager.findFragmentByTag("Seek Bar") as FrequencyUploadDialog?

    @Test
    fun startUpToggleSwitchesTheBootReceiverWhichStartsTracking() {
        val activity = openTracking()
        val receiver = ComponentName(application, BootUpReceiver::class.java)
        assertEquals("Disabled", activity.text(R.id.start_up_text))
        // Each toggle flips the label and the BootUpReceiver component's enabled state in the
        // package manager together.
        activity.findViewById<View>(R.id.start_up_toggle).performClick()
        assertEquals("Enabled", activity.text(R.id.start_up_text))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, application.packageManager.getComponentEnabledSetting(receiver))
        activity.findViewById<View>(R.id.start_up_toggle).performClick()
        assertEquals("Disabled", activity.text(R.id.start_up_text))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, application.packageManager.getComponentEnabledSetting(receiver))

        // Clearing the queue leaves only the services that the receiver calls below start.
        shadowOf(application).clearStartedServices()
        // BOOT_COMPLETED starts LocationService, while TIME_CHANGED starts nothing.
        BootUpReceiver().onReceive(application, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(LocationService::class.java.name, shadowOf(application).nextStartedService.component!!.className)
        BootUpReceiver().onReceive(application, Intent(Intent.ACTION_TIME_CHANGED))
        assertNull(shadowOf(application).peekNextStartedService())
    }
}
