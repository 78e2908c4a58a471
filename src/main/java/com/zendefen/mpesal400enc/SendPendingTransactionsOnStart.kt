/*
 * Shows a sending status, broadcasts any stored pending data to every device in deviceList, then
 * reports the combined outcome as status text and a toast on the UI thread.
 */
package com.zendefen.mpesal400enc

import android.widget.Toast
import com.zendefen.mpesal400enc.network.NetworkService

/**
 * Send any pending transactions automatically on start
 */
private suspend fun MainActivity.sendPendingTransactionsOnStart() {
    runOnUiThread {
        broadcastStatusText.text = "🔄 Sending pending transactions..."
    }
    
    val allSent = run {
        val pendingData = getPendingTransactionsData()
        // With no pending data there is nothing to send, so the run counts as fully successful.
        if (pendingData.isNotEmpty()) {
            val results = NetworkService.broadcastToDevices(deviceList, pendingData)
            // One failed device makes the whole result false.
            results.all { it.value }
        } else {
            true
        }
    }
    
    runOnUiThread {
        if (allSent) {
            broadcastStatusText.text = "✅ All pending sent"
            Toast.makeText(this@sendPendingTransactionsOnStart, "✓ All pending transactions sent", Toast.LENGTH_SHORT).show()
        } else {
            broadcastStatusText.text = "❌ Some pending failed"
            Toast.makeText(this@sendPendingTransactionsOnStart, "✗ Some pending transactions failed", Toast.LENGTH_SHORT).show()
        }
    }
}
