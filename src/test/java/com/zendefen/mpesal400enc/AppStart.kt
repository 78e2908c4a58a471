package com.zendefen.mpesal400enc

import android.content.pm.PackageManager
import com.zendefen.mpesal400enc.TestLan.launch
import com.zendefen.mpesal400enc.TestLan.text
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The README's start command, not a test (Surefire's default includes leave it out): MainActivity
 * launched in Robolectric inside the test LAN, its SMS permission request answered as a user who
 * grants it; prints what the main screen then shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = launch()
        // Launch asks for the SMS permission on its own; this picks up that request to answer it.
        val request = shadowOf(activity).lastRequestedPermission
        println("Permission requested: ${request.requestedPermissions.joinToString()}")
        // One grant result for the single requested permission, as the system would deliver it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The toast shown after the grant.
        println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        for (id in listOf(R.id.statusText, R.id.broadcastStatusText, R.id.lastTransactionText)) {
            println(activity.text(id))
        }
    }
}
