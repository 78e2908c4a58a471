package com.zendefen.mpesal400enc

import android.widget.Toast
import com.zendefen.mpesal400enc.network.NetworkService

// Send test data directly to a device
suspend fun sendTestData(deviceIp: String, testData: String, activity: MainActivity) {
    val success = NetworkService.sendToDevice(deviceIp, testData)
    // The send may finish off the main thread, so the toast is posted back to the UI thread.
    activity.runOnUiThread {
        Toast.makeText(activity, if (success) "✅ Test data sent" else "❌ Test failed", Toast.LENGTH_SHORT).show()
    }
}
