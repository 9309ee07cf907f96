/*
 * Drives the onboarding and activation screens of MainActivity under Robolectric, against the
 * device API reached through RetrofitClient and the in-process Firestore. Each test launches the
 * app with its own IMEI, waits for the splash to route, and then recreates or inspects the
 * activity. It reads results from SharedPreferences, the server's device record or the nav
 * controller's current destination. The After hook ends the launched activity so its receivers do
 * not outlive the test.
 */
package solutions.safemate.safematetracker

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import solutions.safemate.safematetracker.core.Constants
import solutions.safemate.safematetracker.networkLayer.RetrofitClient

@RunWith(RobolectricTestRunner::class)
class OnboardingActivationTest {

    /**
     * System.nanoTime gives each test instance its own IMEI, so no device registered under another
     * test's IMEI is found for this one.
     */
    private val imei = "imei-${System.nanoTime()}"

    @After
    fun end() = endApp()

    /** The views of the pager's pages whose text holds this text. */
    private fun View.withText(text: String): List<View> =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    /**
     * Moves the pager to the given page and returns the pager itself, so the caller can search or
     * index its child views.
     */
    private fun MainActivity.showPage(pager: Int, page: Int): ViewPager =
        findViewById<ViewPager>(pager).also { it.currentItem = page }

    @Test
    fun onboardingLinkOpensTheBrowserAndLastPageActivates() {
        // With no device registered for this IMEI, the splash routes to onboarding; here the
        // destination is only awaited, and it is checked below on the recreated activity.
        launchApp(imei).destinationAfterSplash()
        // recreateApp rebuilds the activity as a rotation does, so the next assertion shows that
        // the onboarding destination survives recreation.
        val activity = recreateApp()
        assertEquals(R.id.onboardingFragment, activity.navController.currentDestination!!.id)
        val pager = activity.showPage(R.id.onboarding_view_pager, 1)
        // single() fails if the site text appears in no view of the pager or in more than one.
        val info = pager.withText("www.trackerapp.example").single() as TextView
        (info.text as Spanned).getSpans(0, info.text.length, ClickableSpan::class.java).single().onClick(info)
        // The span's click starts an activity rather than navigating; Robolectric records the
        // intent instead of opening a browser, so nextStartedActivity can read it.
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://trackerapp.example", browser.dataString)

        // The label can match more than one view, so only the Button among them is clicked.
        activity.showPage(R.id.onboarding_view_pager, 2).withText("ACTIVATE THIS DEVICE").filterIsInstance<Button>().single().performClick()
        // The one click both records onboarding as complete and moves the nav graph on to
        // activation.
        assertTrue(preferences().getBoolean(Constants.ONBOARDING_COMPLETE, false))
        assertEquals(R.id.activationFragment, activity.navController.currentDestination!!.id)
    }

    /**
     * Registers the IMEI as an inactive device and marks onboarding done before launch, the
     * combination the splash routes to the activation screen.
     */
    private fun openActivation(): MainActivity {
        StandIns.registerDevice(imei, active = false)
        // commit writes the flag synchronously, so it is already stored when the app launches on
        // the next line.
        preferences().edit().putBoolean(Constants.ONBOARDING_COMPLETE, true).commit()
        return launchApp(imei).also { assertEquals(R.id.activationFragment, it.destinationAfterSplash()) }
    }

    /**
     * Blocks the test thread on the suspend lookup and reads the code the server holds now;
     * body()!! fails the test if no body comes back.
     */
    private fun serverCode() = runBlocking { RetrofitClient.instance.deviceRequests.getDeviceInfo(imei).body()!!.activationCode }

    @Test
    fun activationPagesShowTheCodeANewCodeAndTheQrCode() {
        openActivation()
        val activity = recreateApp()
        val pager = activity.findViewById<ViewPager>(R.id.activation_view_pager)
        // The pager's first child is the code page, and its text must equal the server's current
        // code.
        val code = pager.getChildAt(0).findViewById<TextView>(R.id.activation_code)
        assertEquals(serverCode(), code.text.toString())
        val oldCode = serverCode()
        // The button asks for a new code, so the wait ends only once the text differs from the old
        // code and the view's alpha is back at 1f.
        pager.getChildAt(0).findViewById<View>(R.id.activation_code_button).performClick()
        waitUntil { code.text.toString() != oldCode && code.alpha == 1f }
        assertEquals(serverCode(), code.text.toString())

        // After moving to page 1, the QR page is the pager's second child view.
        val qrPage = activity.showPage(R.id.activation_view_pager, 1).getChildAt(1)
        assertEquals(activity.getString(R.string.qr_code_text), qrPage.findViewById<TextView>(R.id.activation_text).text.toString())
        assertEquals(View.VISIBLE, qrPage.findViewById<View>(R.id.qr_code_card).visibility)
        assertEquals(400, qrPage.findViewById<ImageView>(R.id.qr_code_image).drawable.intrinsicWidth)
    }

    @Test
    fun dashboardActivationMovesOnToTracking() {
        val activity = openActivation()
        // The splash stored the device's server id, and the Firestore writes below go to the
        // document with this id.
        val deviceId = preferences().getString(Constants.DEVICE_ID, null)!!
        val devices = FirebaseFirestore.getInstance().collection("devices")
        val other = "other-$imei"
        // Both documents are first written inactive with no organisation, so every later write to
        // them arrives as a MODIFIED change rather than ADDED.
        for (id in listOf(deviceId, other)) devices.document(id).set(mapOf("id" to id, "active" to false, "orgId" to ""))
        // Another device going active in org-9 must not move this activity on.
        devices.document(other).set(mapOf("id" to other, "active" to true, "orgId" to "org-9"))
        // This device going active with an empty orgId is not enough either.
        devices.document(deviceId).set(mapOf("id" to deviceId, "active" to true, "orgId" to ""))
        // Snapshots are posted to the main looper, so idling it delivers them before the
        // destination is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.activationFragment, activity.navController.currentDestination!!.id)

        // Once the device is active in org-9 and then also has an sosnumber, the app must reach
        // tracking; waitUntil keeps running the looper until it does.
        devices.document(deviceId).set(mapOf("id" to deviceId, "active" to true, "orgId" to "org-9"))
        devices.document(deviceId).set(mapOf("id" to deviceId, "active" to true, "orgId" to "org-9", "sosnumber" to "112"))
        waitUntil { activity.navController.currentDestination!!.id == R.id.locationTrackingFragment }

        // A later change to the device's name, once delivered, must leave the app on tracking
        // rather than routing it again.
        devices.document(deviceId).set(mapOf("id" to deviceId, "active" to true, "orgId" to "org-9", "deviceName" to "Ward 3 phone"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.locationTrackingFragment, activity.navController.currentDestination!!.id)
    }
}
