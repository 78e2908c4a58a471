package com.zendefen.mpesal400enc

import android.widget.Toast
import kotlinx.coroutines.launch

// Report a device's connection test result and send test data if it is online
fun showTestApiConnectionResult(online: Boolean, activity: MainActivity, deviceIp: String) {
    if (online) {
        Toast.makeText(activity, "✅ ${deviceIp} is online", Toast.LENGTH_SHORT).show()
        // The current time string serves as the test payload.
        val dateTime = activity.generateTestData()
        // Sending is a suspend call, so it runs in the activity's scope instead of blocking this
        // UI-thread caller.
        activity.scope.launch {
            sendTestData(deviceIp, dateTime, activity)
        }
    } else {
        Toast.makeText(activity, "❌ ${deviceIp} is offline", Toast.LENGTH_SHORT).show()
    }
}
