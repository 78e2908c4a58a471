package com.zendefen.mpesal400enc

import android.content.Context
import com.zendefen.mpesal400enc.TestLan.NO_DEVICE
import com.zendefen.mpesal400enc.TestLan.QUICK_SCAN_DEVICE
import com.zendefen.mpesal400enc.TestLan.launch
import com.zendefen.mpesal400enc.TestLan.records
import com.zendefen.mpesal400enc.TestLan.text
import com.zendefen.mpesal400enc.TestLan.waitForToast
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The public helpers, called as a caller would, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private lateinit var activity: MainActivity

    @After
    fun tearDown() = TestLan.destroyActivities()

    @Before
    fun setUp() {
        TestLan.resetDatabases()
        activity = launch()
    }

    private fun latestToast() = ShadowToast.getTextOfLatestToast()

    /**
     * A string set drops equal entries, so each line gets an index prefix in the "n:line" form the
     * app reads back without the prefix.
     */
    private fun queue(vararg lines: String) = activity.getSharedPreferences("pending_tx", Context.MODE_PRIVATE)
        .edit().putStringSet("transactions", lines.mapIndexed { i, line -> "$i:$line" }.toSet()).commit()

    @Test
    fun sendTestDataTellsWhetherTheDeviceTookIt() {
        // The first send goes to a listening device, the second to an address where none listens.
        runBlocking { sendTestData(QUICK_SCAN_DEVICE, "helper test line", activity) }
        assertEquals("✅ Test data sent", latestToast())
        assertTrue(records(QUICK_SCAN_DEVICE).contains("DATA helper test line"))
        runBlocking { sendTestData(NO_DEVICE, "helper test line", activity) }
        assertEquals("❌ Test failed", latestToast())
    }

    @Test
    fun sendPendingTransactionsToDeviceSendsTheQueue() {
        runBlocking { sendPendingTransactionsToDevice(QUICK_SCAN_DEVICE, activity) }
        // With nothing queued, the helper reports failure before any send.
        assertEquals("❌ Failed to send pending", latestToast())

        queue("helper queued line")
        runBlocking { sendPendingTransactionsToDevice(QUICK_SCAN_DEVICE, activity) }
        assertEquals("✅ Pending transactions sent", latestToast())
        assertTrue(records(QUICK_SCAN_DEVICE).contains("DATA helper queued line"))
        runBlocking { sendPendingTransactionsToDevice(NO_DEVICE, activity) }
        assertEquals("❌ Failed to send pending", latestToast())
    }

    @Test
    fun showTestApiConnectionResultSendsTestDataToAnOnlineDevice() {
        showTestApiConnectionResult(false, activity, NO_DEVICE)
        assertEquals("❌ $NO_DEVICE is offline", latestToast())

        // The device log persists across tests, so only lines after this count are checked.
        val seen = records(QUICK_SCAN_DEVICE).size
        showTestApiConnectionResult(true, activity, QUICK_SCAN_DEVICE)
        assertEquals("✅ $QUICK_SCAN_DEVICE is online", latestToast())
        // The test data goes out asynchronously after the online toast, so the test waits for its
        // own toast.
        waitForToast("✅ Test data sent")
        assertTrue(records(QUICK_SCAN_DEVICE).drop(seen).single().contains(".TESTS>72xxxxx321="))
    }

    @Test
    fun broadcastReceivedTransactionCountsDeliveredAndFailedDevices() {
        // deviceList is the activity's live list, the same one a scan fills.
        activity.deviceList.addAll(listOf(QUICK_SCAN_DEVICE, NO_DEVICE))
        runBlocking { broadcastReceivedTransaction(activity, "helper broadcast line") }
        // One device took the line, so the broadcast counts as sent even though the other failed.
        assertEquals("✅ Sent to 1, ❌ Failed: 1", activity.text(R.id.broadcastStatusText))
        assertEquals("✓ Sent to 1 device(s)", latestToast())
        assertTrue(records(QUICK_SCAN_DEVICE).contains("DATA helper broadcast line"))
        // A partial success is not queued.
        assertEquals("", activity.getPendingTransactionsData())
    }
}
