package com.zendefen.mpesal400enc

/**
 * Probe a single IP address for a cheki device
 */
private suspend fun MainActivity.performNetworkScanJob(baseIP: String, i: Int, foundDevices: MutableList<String>) {
    val testIP = baseIP + i
    if (isChekiDevice(testIP)) {
        foundDevices.add(testIP)
    }
}
