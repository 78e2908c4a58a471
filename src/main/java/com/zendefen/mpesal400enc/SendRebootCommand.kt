/*
 * Requests GET /r on a device to reboot it and reports the outcome as a toast on the main
 * dispatcher.
 */
package com.zendefen.mpesal400enc

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Send reboot command to a device
 */
private suspend fun MainActivity.sendRebootCommand(ip: String) {
    try {
        val url = "http://$ip/r"
        val request = Request.Builder().url(url).build()
        // The body is ignored and closed, so any HTTP status counts as sent.
        okHttpClient.newCall(request).execute().close()
        withContext(Dispatchers.Main) {
            Toast.makeText(this@sendRebootCommand, "Reboot command sent to $ip", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(this@sendRebootCommand, "Failed to reboot device: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
