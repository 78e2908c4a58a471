package com.zendefen.mpesal400enc

import android.content.Context
import android.content.Intent
import com.android.internal.telephony.GsmAlphabet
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
import com.zendefen.mpesal400enc.database.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SmsJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val body = "QK51ABC2DE Confirmed. You have received Ksh1,500.00 from JOHN DOE 0712345678 on " +
        "5/3/24 at 9:26 PM New M-PESA balance is Ksh12,345.00."
    private val display = "21:26.5/3/24.JOHN >71xxxxx678.\$1,500"

    @After
    fun tearDown() = TestLan.destroyActivities()

    @Before
    fun setUp() = TestLan.resetDatabases()

    /**
     * SMS_RECEIVED as the phone delivers it: a 3GPP SMS-DELIVER PDU from an alphanumeric sender for
     * each part; the parts of a longer SMS carry the concatenation header (part n of all).
     */
    private fun receiveSms(sender: String, vararg parts: String) {
        val address = GsmAlphabet.stringToGsm7BitPacked(sender)
        val pdus = parts.mapIndexed { i, text ->
            val header = if (parts.size > 1) byteArrayOf(0x00, 0x03, 0x01, parts.size.toByte(), (i + 1).toByte()) else null
            byteArrayOf(0x00, if (header == null) 0x04 else 0x44, ((address[0] * 7 + 3) / 4).toByte(), 0xD0.toByte()) +
                address.drop(1) + byteArrayOf(0x00, 0x00, 0x42, 0x30, 0x50, 0x12, 0x62, 0x00, 0x00) +
                GsmAlphabet.stringToGsm7BitPackedWithHeader(text, header)
        }
        // The receiver reads both extras: "pdus" holds one PDU per part, and "format" names their
        // layout.
        app.sendBroadcast(Intent("android.provider.Telephony.SMS_RECEIVED")
            .putExtra("pdus", pdus.toTypedArray<Any>()).putExtra("format", "3gpp"))
    }

    private fun storedRows(): List<Triple<Long, String, String>> =
        AppDatabase.getDatabase(app).openHelper.readableDatabase
            .query("SELECT id, code, rawMessage FROM transactions").use { cursor ->
                generateSequence { if (cursor.moveToNext()) cursor else null }
                    .map { Triple(it.getLong(0), it.getString(1), it.getString(2)) }.toList()
            }

    private fun engineLogged(message: String) =
        ShadowLog.getLogsForTag("UniversalEngine").count { it.msg == message }

    private fun pending() = app.getSharedPreferences("pending_tx", Context.MODE_PRIVATE)
        .getStringSet("transactions", emptySet())!!.map { it.substringAfter(":") }

    @Test
    fun mpesaSmsIsStoredSyncedShownAndSentToTheListedDevices() {
        val activity = launch()
        activity.scan()
        val devices = listOf(QUICK_SCAN_DEVICE, OTHER_DEVICE)
        val seen = devices.associateWith { records(it).size }

        // The first 70 characters end in "...JOHN DOE 0712", so the date and time sit only in the
        // second part. The expected "21:26.5/3/24" line therefore proves the parts were joined.
        receiveSms("MPESA", body.take(70), body.drop(70))
        // Each device gets two new lines, one SYNC and one DATA.
        waitUntil("the line at both devices") { seen.all { (ip, count) -> records(ip).drop(count).size == 2 } }
        val (id, code, stored) = storedRows().single()
        assertEquals("QK51ABC2DE", code)
        assertEquals(display, stored)
        for ((ip, count) in seen) {
            // The SYNC line carries the new row's id, read back from the database.
            assertEquals(setOf("SYNC ID:$id|CODE:QK51ABC2DE|$display", "DATA $display"),
                records(ip).drop(count).toSet())
        }
        assertEquals("💰 MPESA Received!\nAmount: Ksh 1,500\nFrom: JOHN DOE\nTime: 9:26 PM on 5/3/24\n" +
            "Formatted: $display", activity.text(R.id.lastTransactionText))
        // The status is set only after all sends finish.
        waitUntil("the send result") { activity.text(R.id.broadcastStatusText) == "✅ Sent to 2, ❌ Failed: 0" }
    }

    @Test
    fun aRepeatedCodeAndOtherSmsAreDropped() {
        val seen = records(QUICK_SCAN_DEVICE).size
        receiveSms("MPESA", body)
        // Waits until the first SMS is fully handled, so the repeat finds its code already stored.
        waitUntil("the first sync line") { records(QUICK_SCAN_DEVICE).drop(seen).any { it.startsWith("SYNC") } }

        receiveSms("MPESA", body)
        // This sender is not MPESA.
        receiveSms("0712345678", body)
        // This body has no "Confirmed", so it is irrelevant as well.
        receiveSms("MPESA", "QK51ABC2DF sent. Your balance is Ksh5.00.")
        waitUntil("the drops") {
            engineLogged("Duplicate or DB error") == 1 && engineLogged("Not a relevant SMS") == 2
        }
        assertEquals(1, storedRows().size)
        // The duplicate produced no second SYNC line.
        assertEquals(1, records(QUICK_SCAN_DEVICE).drop(seen).count { it.startsWith("SYNC") })
    }

    @Test
    fun withNoDeviceListedTheQuickScanFindsOne() {
        val activity = launch()
        val seen = records(OTHER_DEVICE).size
        val seenQuick = records(QUICK_SCAN_DEVICE).size
        receiveSms("MPESA", body)
        waitUntil("the line at the quick-scan device") {
            records(QUICK_SCAN_DEVICE).drop(seenQuick).contains("DATA $display")
        }
        waitUntil("the send result") { activity.text(R.id.broadcastStatusText) == "✅ Sent to 1, ❌ Failed: 0" }
        assertFalse(records(OTHER_DEVICE).drop(seen).contains("DATA $display"))
    }

    @Test
    fun aLineNoDeviceTakesIsQueuedAndSendPendingDeliversIt() {
        val activity = launch()
        // The only listed address has no device, so every send fails and the line is queued.
        activity.deviceList.add(NO_DEVICE)
        receiveSms("MPESA", body)
        waitForToast("✗ Failed to send to all devices")
        waitUntil("the queued line") { pending() == listOf(display) }
        val toasts = ShadowToast.shownToastCount()
        activity.click(R.id.sendPendingButton)
        waitUntil("the second failure") { ShadowToast.shownToastCount() > toasts }
        // A failed resend keeps the line queued.
        assertEquals(listOf(display), pending())

        activity.scan()
        val seen = records(OTHER_DEVICE).size
        activity.click(R.id.sendPendingButton)
        waitUntil("the resent line") { records(OTHER_DEVICE).drop(seen).contains("DATA $display") }
        // A resend that succeeds empties the queue.
        assertEquals(emptyList<String>(), pending())
    }
}
