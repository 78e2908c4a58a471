/*
 * Checks whether an IP answers a plain HTTP GET on /cheki, within the given millisecond timeout,
 * with a body starting with "cheki=".
 */
package com.zendefen.mpesal400enc

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Probe a single IP for /cheki endpoint
 */
private fun probeChekiDevice(ip: String, timeout: Long): Boolean {
    return try {
        val client = OkHttpClient.Builder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .build()
        val request = Request.Builder()
            .url("http://$ip/cheki")
            .build()
        val response = client.newCall(request).execute()
        // use closes the response whether or not the success and body checks pass.
        response.use { response.isSuccessful && response.body?.string()?.startsWith("cheki=") == true }
    } catch (e: Exception) {
        // Connection errors and timeouts count as no device instead of propagating.
        false
    }
}
