package com.zendefen.mpesal400enc

// Broadcast a received transaction
suspend fun broadcastReceivedTransaction(activity: MainActivity, data: String) {
    // Delegates to the activity so received data goes through the same broadcast path as other
    // transactions.
    activity.broadcastTransaction(data)
}
