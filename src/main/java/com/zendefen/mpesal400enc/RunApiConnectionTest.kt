/*
 * Runs the activity's API connection test against one device address.
 */
package com.zendefen.mpesal400enc

/**
 * Run connection test
 */
private suspend fun MainActivity.runApiConnectionTest(device: String) {
    testApiConnection(device)
}
