package com.zendefen.mpesal400enc

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.zendefen.mpesal400enc.TestLan.NO_DEVICE
import com.zendefen.mpesal400enc.TestLan.OTHER_DEVICE
import com.zendefen.mpesal400enc.TestLan.QUICK_SCAN_DEVICE
import com.zendefen.mpesal400enc.TestLan.click
import com.zendefen.mpesal400enc.TestLan.launch
import com.zendefen.mpesal400enc.TestLan.records
import com.zendefen.mpesal400enc.TestLan.scan
import com.zendefen.mpesal400enc.TestLan.text
import com.zendefen.mpesal400enc.TestLan.waitForToast
import com.zendefen.mpesal400enc.TestLan.waitUntil
import com.zendefen.mpesal400enc.config.ConfigManager
import com.zendefen.mpesal400enc.config.TransactionConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun tearDown() = TestLan.destroyActivities()

    @Before
    fun setUp() = TestLan.resetDatabases()

    private fun latestToast() = ShadowToast.getTextOfLatestToast()

    private fun launchWithLastDevice(ip: String): MainActivity {
        // Written before launch so onCreate finds it and restores the selection.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit().putString("last_device", ip).commit()
        return launch()
    }

    private fun MainActivity.tap(ip: String) {
        val list = findViewById<RecyclerView>(R.id.devicesRecyclerView)
        // The row exists only after layout. Its adapter position equals the index in deviceList
        // because the adapter binds that list.
        waitUntil("row of $ip") { list.findViewHolderForAdapterPosition(deviceList.indexOf(ip)) != null }
        list.findViewHolderForAdapterPosition(deviceList.indexOf(ip))!!.itemView.performClick()
    }

    @Test
    fun mainScreenStartsSeedsTheConfigsAndAsksForSmsPermission() {
        val activity = launch()
        // With no saved device, the status starts as Ready.
        assertEquals("Ready", activity.text(R.id.statusText))

        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECEIVE_SMS), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("✅ SMS permission granted", latestToast())
        // A second result, this time a denial, shows that each answer gets its own toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("❌ SMS permission required for MPESA", latestToast())

        var configs = emptyList<TransactionConfig>()
        // Seeding runs in the background. A throw before it ends reads as "no configs yet" so the
        // loop keeps polling.
        waitUntil("the default configs") {
            configs = runCatching { runBlocking { ConfigManager.getAllConfigs() } }.getOrDefault(emptyList())
            configs.size == 2
        }
        assertEquals(setOf("MPESA", "Bank Template"), configs.map { it.name }.toSet())
        assertEquals("MPESA", runBlocking { ConfigManager.getActiveConfig() }?.name)
    }

    @Test
    fun scanListsTheDevicesOfTheLan() {
        val activity = launch()
        activity.scan()
        // Two addresses on the test LAN answer; NO_DEVICE never does, so it is not listed.
        assertEquals("Scan completed. Found 2 device(s).", activity.text(R.id.statusText))
        assertEquals(setOf(QUICK_SCAN_DEVICE, OTHER_DEVICE), activity.deviceList.toSet())
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.devicesRecyclerView).adapter!!.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.scanningIndicator).visibility)
    }

    @Test
    fun tappingADeviceSelectsSavesAndChecksIt() {
        val activity = launch()
        activity.scan()
        activity.tap(OTHER_DEVICE)
        assertEquals("Selected: $OTHER_DEVICE", latestToast())
        assertEquals(OTHER_DEVICE, activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getString("last_device", null))
        // Selecting a device also starts an online check, whose toast comes later.
        waitForToast("✓ $OTHER_DEVICE is online")
    }

    @Test
    fun lastDeviceIsRestoredAndTestApiChecksIt() {
        val activity = launchWithLastDevice(QUICK_SCAN_DEVICE)
        assertEquals("Last device: $QUICK_SCAN_DEVICE", activity.text(R.id.statusText))
        activity.click(R.id.testApiButton)
        waitForToast("✓ $QUICK_SCAN_DEVICE is online")
    }

    @Test
    fun testApiNeedsASelectedDeviceAndTellsAnOfflineOne() {
        // With nothing selected, the toast is immediate and no request goes out.
        launch().click(R.id.testApiButton)
        assertEquals("Select device first", latestToast())
        // The offline toast comes only after the request to NO_DEVICE fails.
        launchWithLastDevice(NO_DEVICE).click(R.id.testApiButton)
        waitForToast("✗ $NO_DEVICE is offline")
    }

    @Test
    fun broadcastTestSendsAGeneratedLineToEveryListedDevice() {
        val activity = launch()
        activity.click(R.id.broadcastButton)
        assertEquals("No devices discovered. Scan first.", latestToast())

        activity.scan()
        // Device logs persist across tests, so lines already there are counted and skipped.
        val seen = listOf(QUICK_SCAN_DEVICE, OTHER_DEVICE).associateWith { records(it).size }
        activity.click(R.id.broadcastButton)
        waitUntil("the test result") { activity.text(R.id.broadcastStatusText).startsWith("Test:") }
        assertEquals("Test: 2/2 succeeded", activity.text(R.id.broadcastStatusText))
        for ((ip, count) in seen) {
            val line = records(ip).drop(count).single()
            // Time and date come from the clock, so only the shape of the line is checked.
            assertTrue(line, line.matches(Regex("""DATA \d\d:\d\d\.\d\d/\d\d/\d\d\.TESTS>72xxxxx321=\d+""")))
        }
    }

    @Test
    fun sendPendingSendsTheQueuedLinesToEveryListedDevice() {
        val activity = launch()
        // Entries are "n:line". Only the first colon splits, so "2:12:30..." goes out as
        // "12:30...".
        activity.getSharedPreferences("pending_tx", Context.MODE_PRIVATE).edit()
            .putStringSet("transactions", setOf("1:first queued", "2:12:30.05/06/24.MARY >71xxxxx678.\$200"))
            .commit()
        activity.click(R.id.sendPendingButton)
        // A queue alone is not enough; sending needs a listed device.
        assertEquals("No devices discovered. Scan first.", latestToast())

        activity.scan()
        activity.click(R.id.sendPendingButton)
        for (ip in listOf(QUICK_SCAN_DEVICE, OTHER_DEVICE)) {
            waitUntil("the queue at $ip") {
                records(ip).containsAll(listOf("DATA first queued", "DATA 12:30.05/06/24.MARY >71xxxxx678.\$200"))
            }
        }
    }

    @Test
    fun rebootReachesTheSelectedDeviceOrTellsWhy() {
        launch().click(R.id.rebootButton)
        assertEquals("Please select a device first", latestToast())

        val seen = records(QUICK_SCAN_DEVICE).size
        launchWithLastDevice(QUICK_SCAN_DEVICE).click(R.id.rebootButton)
        waitForToast("Reboot sent to $QUICK_SCAN_DEVICE")
        // A reboot is exactly one GET /reboot and nothing else.
        assertEquals(listOf("GET /reboot"), records(QUICK_SCAN_DEVICE).drop(seen))

        launchWithLastDevice(NO_DEVICE).click(R.id.rebootButton)
        // The error text depends on the exception, so only its prefix is checked.
        waitUntil("the reboot error") { latestToast()?.startsWith("Reboot error: ") == true }
    }

    @Test
    fun editorsOpenTheDevicePagesInWebViewActivity() {
        launch().click(R.id.messagesButton)
        assertEquals("Please select a device first", latestToast())

        val activity = launchWithLastDevice(OTHER_DEVICE)
        // The messages editor is the device's root page; the image designer is /img.
        val editors = mapOf(R.id.messagesButton to ("http://$OTHER_DEVICE/" to "Messages Editor"),
            R.id.imageButton to ("http://$OTHER_DEVICE/img" to "Image Designer"))
        for ((button, page) in editors) {
            activity.click(button)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, intent.component?.className)
            // The started intent is run in its own WebViewActivity to see the title and the URL it
            // loads.
            val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
            assertEquals(page.second, web.supportActionBar?.title)
            assertEquals(page.first, shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
    }

    @Test
    fun refreshClearsTheListAndTheSelection() {
        val activity = launchWithLastDevice(QUICK_SCAN_DEVICE)
        activity.scan()
        // Refresh also drops the selection restored at launch, as the Test API check below shows.
        activity.click(R.id.refreshButton)
        assertTrue(activity.deviceList.isEmpty())
        assertEquals("Ready", activity.text(R.id.statusText))
        assertEquals("Last transaction: None", activity.text(R.id.lastTransactionText))
        assertEquals("Broadcast status: Ready", activity.text(R.id.broadcastStatusText))
        activity.click(R.id.testApiButton)
        assertEquals("Select device first", latestToast())
    }
}
