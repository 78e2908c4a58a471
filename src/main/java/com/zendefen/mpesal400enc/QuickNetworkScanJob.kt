package com.zendefen.mpesal400enc

/**
 * Quickly probe a single IP address for a cheki device.
 */
private suspend fun MainActivity.quickNetworkScanJob(baseIP: String, i: Int, foundDevices: MutableList<String>) {
    val testIP = baseIP + i
    // Uses a shorter 2000 ms timeout for the quick scan.
    if (isChekiDevice(testIP, 2000L)) {
        foundDevices.add(testIP)
    }
}
