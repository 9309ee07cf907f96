/*
 * Launches the app under Robolectric and checks that its first screen shows a drawable in the icon
 * view and the app's name in a visible title view.
 */
package solutions.safemate.safematetracker

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensOnTheSplash() {
        // launchApp returns right after setup, so these checks run before any wait for the splash
        // to navigate on.
        val activity = launchApp("356938035643809")
        assertNotNull(activity.findViewById<ImageView>(R.id.icon).drawable)
        val title = activity.findViewById<TextView>(R.id.title)
        assertEquals(View.VISIBLE, title.visibility)
        assertEquals(activity.getString(R.string.app_name), title.text.toString())
    }
}
