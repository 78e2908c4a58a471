package com.zendefen.mpesal400enc

import android.widget.Toast
import com.zendefen.mpesal400enc.network.NetworkService

// Send pending broadcasts to one device
suspend fun sendPendingTransactionsToDevice(device: String, activity: MainActivity) {
    val success = NetworkService.broadcastPendingTransactions(listOf(device), activity)
    // Toasts must be shown from the main thread, while this suspend function may resume on a
    // background dispatcher.
    activity.runOnUiThread {
        Toast.makeText(
            activity,
            if (success) "✅ Pending transactions sent" else "❌ Failed to send pending",
            Toast.LENGTH_SHORT
        ).show()
    }
}
