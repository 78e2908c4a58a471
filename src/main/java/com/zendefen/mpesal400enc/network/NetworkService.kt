package com.zendefen.mpesal400enc.network

import android.util.Log
import com.zendefen.mpesal400enc.MainActivity
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Talks to the Cheki display devices over the shop's LAN. Every call returns a result instead of
 * throwing on a network fault, since the callers run in the app's coroutines.
 */
object NetworkService {
    /** UDP port on which the displays listen for sync lines. */
    const val DISPLAY_SYNC_PORT = 4210

    /**
     * One shared client reuses its connection pool, and the 5 s timeouts make an absent device
     * fail within seconds instead of hanging.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /** POSTs the line as plain text to http://IP/data; true when the device answers 2xx. */
    suspend fun sendToDevice(ip: String, data: String): Boolean = withContext(Dispatchers.IO) {
        // Everything is caught, including the exception OkHttp throws for an IP that makes a
        // malformed URL, so any fault reads as false.
        try {
            val request = Request.Builder()
                .url("http://$ip/data")
                .post(data.toRequestBody("text/plain; charset=utf-8".toMediaType()))
                .build()
            // use closes the response so its connection goes back to the pool; only a 2xx status
            // counts.
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            Log.d("NetworkService", "Send to $ip failed: ${e.message}")
            false
        }
    }

    /** Sends to all devices at once; maps each IP to whether it took the data. */
    suspend fun broadcastToDevices(devices: List<String>, data: String): Map<String, Boolean> =
        coroutineScope {
            // toList copies the list first, so the caller may change its own list while sends run.
            // The sends run in parallel, so the whole call takes about as long as the slowest
            // device, at most about the timeouts. Duplicate IPs collapse to one map entry, and an
            // empty list gives an empty map.
            devices.toList().map { ip -> async { ip to sendToDevice(ip, data) } }.awaitAll().toMap()
        }

    /** GET /getdetails; online when the body holds "online" or "ok", as MainActivity.isChekiDevice. */
    suspend fun checkDeviceOnline(ip: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url("http://$ip/getdetails").get().build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                // The status code is not checked; only the body decides, and either word anywhere
                // in it counts.
                body.contains("online") || body.contains("ok")
            }
        } catch (e: Exception) {
            // Timeouts and unreachable hosts read as offline.
            false
        }
    }

    /** The queued lines to those devices; false when nothing is queued or a device did not take them. */
    suspend fun broadcastPendingTransactions(devices: List<String>, activity: MainActivity): Boolean {
        val pendingData = activity.getPendingTransactionsData()
        // An empty queue reports false without any network call.
        if (pendingData.isEmpty()) return false
        val results = broadcastToDevices(devices, pendingData)
        // An empty device list gives an empty map, which is false, so no devices never counts as
        // delivered.
        return results.isNotEmpty() && results.values.all { it }
    }

    /** One UDP broadcast of the sync line to every display on the phone's network. */
    suspend fun broadcastToDisplays(line: String) = withContext(Dispatchers.IO) {
        try {
            // Takes the first non-loopback IPv4 address that has a broadcast address, because IPv6
            // has none. With several networks up, the interface order decides which one is used.
            val broadcast = NetworkInterface.getNetworkInterfaces().toList()
                .flatMap { it.interfaceAddresses }
                .firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress && it.broadcast != null }
                ?.broadcast
            if (broadcast == null) {
                Log.d("NetworkService", "No network to broadcast on")
                return@withContext
            }
            // Sending to a broadcast address needs the socket's broadcast flag. No reply is
            // awaited, so delivery is never confirmed.
            DatagramSocket().use { socket ->
                socket.broadcast = true
                // Kotlin's toByteArray encodes as UTF-8.
                val bytes = line.toByteArray()
                socket.send(DatagramPacket(bytes, bytes.size, broadcast, DISPLAY_SYNC_PORT))
            }
        } catch (e: Exception) {
            // Failures are only logged, so the caller cannot tell whether a display got the line.
            Log.e("NetworkService", "Display broadcast failed: ${e.message}")
        }
    }
}
