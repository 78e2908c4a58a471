/*
 * Sends pending transactions to one device through NetworkService, then reports success with a
 * toast on the UI thread.
 */
package com.zendefen.mpesal400enc

import android.widget.Toast
import com.zendefen.mpesal400enc.network.NetworkService

/**
 * Broadcast to selected device only
 */
private suspend fun MainActivity.broadcastSelectedDevice(device: String) {
    val sent = NetworkService.broadcastPendingTransactions(listOf(device), this)
    
    runOnUiThread {
        // A false result shows no message.
        if (sent) {
            Toast.makeText(this@broadcastSelectedDevice, "📤 Sent pending transactions", Toast.LENGTH_SHORT).show()
        }
    }
}
