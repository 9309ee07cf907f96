package solutions.safemate.safematetracker.utils.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Starts tracking when the phone has booted. Disabled in the manifest until the drawer's start up
 * toggle enables it.
 */
class BootUpReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            context.startService(Intent(context, LocationService::class.java))
        }
    }
}
