package solutions.safemate.safematetracker.fragments

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationView
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.wang.avi.AVLoadingIndicatorView

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import kotlin.system.exitProcess

import solutions.safemate.safematetracker.MainActivity
import solutions.safemate.safematetracker.R
import solutions.safemate.safematetracker.core.Constants
import solutions.safemate.safematetracker.core.Variables
import solutions.safemate.safematetracker.utils.CommonUtils
import solutions.safemate.safematetracker.utils.services.BootUpReceiver
import solutions.safemate.safematetracker.utils.services.LocationService

/**
 * Fragment that hosts the map, starts, binds or stops LocationService, and toggles BootUpReceiver.
 * It is its own listener for clicks, map and camera events and the service connection, so each
 * registration passes `this`.
 */
class LocationTrackingFragment : Fragment(), MapView.OnDidFinishLoadingMapListener,
        OnMapReadyCallback, ServiceConnection, View.OnClickListener, MapView.OnCameraDidChangeListener {

    private val sharedPreferences: SharedPreferences by lazy { CommonUtils.SharedPref.getSharedPreferences() }

    // Define map related variables.
    internal lateinit var mapFragmentRootView: View
    private lateinit var mapView: MapView
    private lateinit var mapboxMap: MapboxMap

    // Define UI variables.
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var drawerButton: ImageView
    private lateinit var centerButton: ImageView

    private lateinit var deviceImei: TextView
    private lateinit var organisationId: TextView

    private lateinit var uploadFrequency: TextView
    private lateinit var editUploadFrequency: ImageView

    private lateinit var startUpText: TextView
    private lateinit var startUpImage: ImageView

    private lateinit var versionInfo: TextView
    private lateinit var quitAppText: TextView

    private lateinit var trackingIndicator: AVLoadingIndicatorView
    private lateinit var trackingButton: MaterialButton

    private lateinit var componentName: ComponentName
    private lateinit var packageManager: PackageManager

    // Unbound and unregistered when the fragment is destroyed.
    private var serviceBound = false
    private val receivers = ArrayList<BroadcastReceiver>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize package manager and component name.
        packageManager = requireContext().packageManager
        componentName = ComponentName(requireContext(), BootUpReceiver::class.java)

        // Access mapbox token.
        Mapbox.getInstance(requireActivity().applicationContext, resources.getString(R.string.mapbox_access_token))

        // Check for user permissions and activate location and service.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            // When permission is missing, the service is neither started nor bound here;
            // onRequestPermissionsResult starts it once the user grants access.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), targetRequestCode)
        } else {
            // Check if service is running.
            if ((activity as MainActivity).isServiceRunning(LocationService::class.java)) {
                // Binding without BIND_AUTO_CREATE does not create the service, so it binds only
                // when the service is already running and starts it otherwise.
                serviceBound = requireContext().bindService(Intent(context, LocationService::class.java), this, Context.BIND_NOT_FOREGROUND)
            } else {
                requireContext().startService(Intent(context, LocationService::class.java))
            }
        }
    }

    /**
     * The root view is inflated once and kept, so later calls return the same view without
     * registering the broadcast receivers a second time.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Only inflate the view the first time.
        if (!::mapFragmentRootView.isInitialized) {
            // Inflate the layout. The container is not attached at time of inflation.
            mapFragmentRootView = inflater.inflate(R.layout.fragment_location_tracking, container, false)

            // Initialize map lifecycle.
            mapView = mapFragmentRootView.findViewById(R.id.map_view)
            // onDidFinishLoadingMap reads mapboxMap, which is only assigned in onMapReady.
            mapView.addOnDidFinishLoadingMapListener(this)
            mapView.onCreate(savedInstanceState)

            // Drawers and navigation menu variables.
            drawerLayout = mapFragmentRootView.findViewById(R.id.drawer_layout)
            navigationView = mapFragmentRootView.findViewById(R.id.nav_view)

            // Initialize the drawer button functionality.
            drawerButton = mapFragmentRootView.findViewById(R.id.drawer_button)
            drawerButton.setOnClickListener(this)

            // Initialize the center button (GPS button to center map).
            centerButton = mapFragmentRootView.findViewById(R.id.center_button)
            centerButton.setOnClickListener(this)

            // Initialize the IMEI of device and organisation id.
            deviceImei = mapFragmentRootView.findViewById(R.id.device_imei)
            deviceImei.text = Variables.DeviceInformation.imei

            organisationId = mapFragmentRootView.findViewById(R.id.organisation_text)
            // Shows an empty string when ORG_ID has never been stored.
            organisationId.text = sharedPreferences.getString(Constants.ORG_ID, "")

            // Initialise frequency of data upload.
            uploadFrequency = mapFragmentRootView.findViewById(R.id.upload_frequency)
            uploadFrequency.text = "Every ${Variables.uploadFrequency} Seconds"

            editUploadFrequency = mapFragmentRootView.findViewById(R.id.edit_frequency)
            editUploadFrequency.setOnClickListener(this)

            // Initialize the version of the applications.
            versionInfo = mapFragmentRootView.findViewById(R.id.version_text)
            versionInfo.text = "Version 2.0.1"

            // Initialize the start up text and toggle button.
            startUpText = mapFragmentRootView.findViewById(R.id.start_up_text)
            startUpImage = mapFragmentRootView.findViewById(R.id.start_up_toggle)
            startUpImage.setOnClickListener(this)

            // Initialize the quit application text and button.
            quitAppText = mapFragmentRootView.findViewById(R.id.quit_app)
            quitAppText.setOnClickListener(this)

            // Initialize the tracking indicator button.
            trackingIndicator = mapFragmentRootView.findViewById(R.id.tracking_indicator)
            trackingButton = mapFragmentRootView.findViewById(R.id.tracking_button)
            trackingButton.setOnClickListener(this)

            // Update the UI tracking indicators.
            if ((activity as MainActivity).isServiceRunning(LocationService::class.java)) {
                trackingButton.text = "Stop Tracking"
                trackingIndicator.smoothToShow() } else {
                trackingButton.text = "Start Tracking"
                trackingIndicator.smoothToHide() }
            // Only an explicit ENABLED state shows "Enabled"; the manifest default state shows
            // "Disabled".
            if (packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                startUpImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_check_box_24px))
                startUpText.text = "Enabled" }
            else {
                startUpImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_check_box_outline_blank_24px))
                startUpText.text = "Disabled" }

            // Register change upload interval broadcast.
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // The new interval is read from Variables rather than from the intent, so it
                    // must be stored there before this broadcast is sent.
                    uploadFrequency.text = "Every ${Variables.uploadFrequency} Seconds" } }.also { receivers.add(it) },
                    IntentFilter(Constants.ACTION_SEEK_BAR_BROADCAST))

            // Register change location broadcast.
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // The map is requested only on the first location broadcast while
                    // initialLocation is true. Clearing the flag makes later broadcasts do
                    // nothing, and the isDestroyed check keeps a destroyed MapView from being
                    // touched.
                    if (Variables.initialLocation && !mapView.isDestroyed) {
                        mapView.getMapAsync(this@LocationTrackingFragment)
                        Variables.initialLocation = false } } }.also { receivers.add(it) }, IntentFilter(Constants.ACTION_LOCATION_BROADCAST))
        }

        // Return the view created.
        return mapFragmentRootView
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.drawer_button -> drawerLayout.openDrawer(GravityCompat.START)
            R.id.center_button -> centerMap()
            R.id.edit_frequency -> editFrequency()
            R.id.start_up_toggle -> toggleStartUp()
            R.id.tracking_button -> toggleTracking()
            R.id.quit_app -> quitApp()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Registered with this fragment as lifecycle owner. Back moves the whole task to the
        // background instead of finishing, so the activity and service stay alive.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                activity?.moveTaskToBack(true) } }) }

    /**
     * Set up all the map life cycle callbacks and settings.
     */
    override fun onResume() {
        super.onResume()
        // Every fragment lifecycle callback below is forwarded to the MapView, which relies on
        // receiving them to manage its own resources.
        mapView.onResume()
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        receivers.forEach { LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it) }
        if (serviceBound) requireContext().unbindService(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    /**
     * Initialise callback for map and perform map configurations.
     */
    override fun onMapReady(mapboxMap: MapboxMap) {
        this.mapboxMap = mapboxMap
        // The camera listener is added only here because onCameraDidChange reads mapboxMap.
        this.mapView.addOnCameraDidChangeListener(this)

        // Enable and set the compass properties.
        this.mapboxMap.uiSettings.isCompassEnabled = true

        // Set the position to the current location.
        this.mapboxMap.cameraPosition = CameraPosition.Builder().target(Variables.currentLocation).zoom(6.0).build()

        // Initialize the map style.
        this.mapboxMap.setStyle(Style.Builder().fromUri("mapbox://styles/mapbox/streets-v11")) {
            // The location layer needs a loaded style, so it is initialised inside the setStyle
            // callback.
            initializeLocationLayer()
        }
    }

    /**
     * Animate the camera to the current location once the map has loaded.
     */
    override fun onDidFinishLoadingMap() {
        // Create a camera position to navigate to.
        val position = CameraPosition.Builder().target(LatLng(Variables.currentLocation)).zoom(13.0).build()

        // Move the camera to the indicate position.
        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 5000)
    }

    /**
     * Update the center button and store latitude and longitude values when the map is panned.
     */
    override fun onCameraDidChange(animated: Boolean) {
        // Update the center variables and set button icon.
        centerButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_gps_not_fixed))
        // The tag records which icon is shown, because an ImageView does not report the resource
        // id of its drawable.
        centerButton.tag = R.drawable.ic_baseline_gps_not_fixed

        // Set the current center.
        val latitude = DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US)).format(mapboxMap.cameraPosition.target.latitude).toDouble()
        val longitude = DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US)).format(mapboxMap.cameraPosition.target.longitude).toDouble()
        Variables.currentCenter = LatLng(latitude, longitude)
    }

    /**
     * Center the map on the current location, animating the movement when it is close enough.
     */
    private fun centerMap() {
        // Nothing to centre before the first location has made the map ready.
        if (!::mapboxMap.isInitialized) return
        // Mapbox distanceTo returns metres, so the 40000 threshold below is 40 km.
        val currentDistance  = LatLng(Variables.currentCenter).distanceTo(LatLng(Variables.currentLocation))
        val cameraPosition = CameraPosition.Builder().target(LatLng(Variables.currentLocation)).zoom(13.0).bearing(0.0).tilt(0.0).build()

        // Animate the movement and change the icon.
        if (currentDistance < 40000) {
            // Within 40 km the camera animates for 1000 ms, and the icon shows fixed only once the
            // animation finishes. Farther away it jumps at once, and the icon and currentCenter
            // are set directly.
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, object : MapboxMap.CancelableCallback {
                override fun onFinish() {
                    centerButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_gps_fixed))
                    centerButton.tag = R.drawable.ic_baseline_gps_fixed }
                override fun onCancel() {
                    centerButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_gps_not_fixed)) } })
        } else {
            this.mapboxMap.cameraPosition = cameraPosition
            Variables.currentCenter = Variables.currentLocation
            centerButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_gps_fixed))
            centerButton.tag = R.drawable.ic_baseline_gps_fixed }
    }

    /**
     * Toggle the system start up receiver.
     */
    private fun toggleStartUp() {
        // The toggle state lives in the label text, so both branches must match the exact strings
        // set in onCreateView; any other text makes the click do nothing.
        val buttonState = startUpText.text

        when (buttonState) {
            "Enabled" -> {
                startUpImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_check_box_outline_blank_24px))
                startUpText.text = "Disabled"

                // Deactivate system boot upon start up.
                packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            }

            "Disabled" -> {
                startUpImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_check_box_24px))
                startUpText.text = "Enabled"

                // Activate the boot up receiver upon start up.
                packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
            }
        }
    }

    /**
     * Toggle the tracking button and service.
     */
    private fun toggleTracking() {
        // As with the start-up toggle, the state is taken from the exact button text.
        val buttonState = trackingButton.text

        when (buttonState) {
            "Start Tracking" -> {
                // The flag is written before the start or stop call so it is already set when the
                // service reacts.
                Variables.stopService = false
                requireContext().startService(Intent(context, LocationService::class.java))

                trackingButton.text = "Stop Tracking"
                trackingIndicator.smoothToShow()
            }

            "Stop Tracking" -> {
                Variables.stopService = true
                requireContext().stopService(Intent(context, LocationService::class.java))

                trackingButton.text = "Start Tracking"
                trackingIndicator.smoothToHide()
            }
        }
    }

    /**
     * Stop the location service and terminate the application.
     */
    private fun quitApp() {
        // terminateApp is set before stopService so the service sees it while stopping.
        Variables.terminateApp = true
        requireContext().stopService(Intent(context, LocationService::class.java))
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(0)
    }

    /**
     * Display and Edit Frequency Dialog fragment.
     */
    private fun editFrequency() {
        val dialog = FrequencyUploadDialog()
        // Not cancelable, so it can only be dismissed through the dialog's own controls; "Seek
        // Bar" is its fragment tag.
        dialog.isCancelable = false
        dialog.show(requireFragmentManager(), "Seek Bar")
    }

    /**
     * Handle request permissions callback messages.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults is empty when the request is interrupted. Only the first entry is checked
        // because only fine location is requested.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Bind to the service if it is running, else start it.
            if ((activity as MainActivity).isServiceRunning(LocationService::class.java)) {
                serviceBound = requireContext().bindService(Intent(context, LocationService::class.java), this, Context.BIND_NOT_FOREGROUND)
            } else {
                requireContext().startService(Intent(context, LocationService::class.java))
            }
        }
    }

    /**
     * Initialize the location layer of the map.
     */
    @Suppress("DEPRECATION")
    fun initializeLocationLayer() {
        // Each suppression covers deprecated LocationComponent calls on the next statement.
        @Suppress("DEPRECATION")
        val locationComponent = mapboxMap.locationComponent

        // style!! holds because this method is called from the setStyle completion callback.
        @Suppress("DEPRECATION")
        locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(requireContext(), mapboxMap.style!!).build())
        locationComponent.isLocationComponentEnabled = true
        // TRACKING makes the camera follow location updates, and COMPASS draws the device bearing
        // on the puck.
        locationComponent.cameraMode = CameraMode.TRACKING
        locationComponent.renderMode = RenderMode.COMPASS
    }

    /**
     * Connect to the location service.
     */
    override fun onServiceConnected(name: ComponentName?, serviceBinder: IBinder?) {
        // Cast the binder and get Location Service.
        Variables.serviceFirstLocation = true
        // The binder is assumed to come from LocationService. serviceFirstLocation is set before
        // getLocation() so the service already sees it on the first fix.
        val locationService = (serviceBinder as LocationService.ServiceBinder).getService()
        locationService.getLocation()

        // Display a toast to indicate that the service is running.
        val toast = Toast.makeText(requireContext(), "Location Service Connected", Toast.LENGTH_LONG)
        // Placed at the bottom edge, offset 20 px upward.
        toast.setGravity(Gravity.BOTTOM, 0, 20)
        toast.show()
    }

    /**
     * Handle disconnection from location service.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        // Display a toast to indicate that the service is not running.
        val toast = Toast.makeText(requireContext(), "Location Service Disconnected", Toast.LENGTH_LONG)
        toast.setGravity(Gravity.BOTTOM, 0, 20)
        toast.show()
    }
}
