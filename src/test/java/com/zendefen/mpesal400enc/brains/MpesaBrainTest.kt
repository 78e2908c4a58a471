package com.zendefen.mpesal400enc.brains

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MpesaBrainTest {
    private val body = "QK51ABC2DE Confirmed. You have received Ksh1,500.00 from JOHN DOE 0712345678 on " +
        "5/3/24 at 9:26 PM New M-PESA balance is Ksh12,345.00."

    @Test
    fun onlyAnMpesaSenderWithConfirmedAndKshIsHandled() {
        assertTrue(MpesaBrain.canHandle("MPESA", body))
        // Sender and body are matched without regard to case, and the sender only has to contain
        // mpesa.
        assertTrue(MpesaBrain.canHandle("m-pesa mpesa", body.lowercase()))
        assertFalse(MpesaBrain.canHandle("0712345678", body))
        assertFalse(MpesaBrain.canHandle("MPESA", body.replace("Confirmed", "Pending")))
        // The currency must be written Ksh; KES is not accepted.
        assertFalse(MpesaBrain.canHandle("MPESA", body.replace("Ksh", "KES")))
    }

    @Test
    fun parsesEveryFieldAndFormatsTheDisplayAndSyncLines() {
        val parsed = MpesaBrain.parse("MPESA", body)!!
        // The amount keeps its thousands separator but drops ".00", while the balance keeps its
        // decimals.
        assertEquals(ParsedTransaction("QK51ABC2DE", "1,500", "JOHN DOE", "0712345678", "5/3/24", "9:26 PM",
            "12,345.00", body), parsed)
        // Display: 24-hour time, date, first five characters of the sender upper-cased, masked
        // phone, then the amount. 0712345678 becomes 71xxxxx678.
        assertEquals("21:26.5/3/24.JOHN >71xxxxx678.\$1,500", MpesaBrain.formatForDisplay(parsed))
        assertEquals("ID:7|CODE:QK51ABC2DE|21:26.5/3/24.JOHN >71xxxxx678.\$1,500",
            MpesaBrain.formatForSync(7, parsed))
    }

    @Test
    fun timesTurnTo24HoursAndEveryPhoneFormIsMasked() {
        assertEquals("+254712345678", MpesaBrain.parse("MPESA", body.replace("0712345678", "+254712345678"))!!.account)
        val parsed = MpesaBrain.parse("MPESA", body)!!
        // 12 PM stays 12, 12 AM becomes 00, and morning hours get no leading zero. The 0, 254 and
        // +254 phone forms mask alike, while a short number is left as is.
        assertEquals("12:05.5/3/24.JOHN >71xxxxx678.\$1,500",
            MpesaBrain.formatForDisplay(parsed.copy(time = "12:05 PM", account = "254712345678")))
        assertEquals("9:05.5/3/24.JOHN >71xxxxx678.\$1,500",
            MpesaBrain.formatForDisplay(parsed.copy(time = "9:05 AM", account = "+254712345678")))
        assertEquals("00:05.5/3/24.JOHN >71xxxxx678.\$1,500", MpesaBrain.formatForDisplay(parsed.copy(time = "12:05 AM")))
        assertEquals("21:26.5/3/24.JOHN >12345.\$1,500",
            MpesaBrain.formatForDisplay(parsed.copy(time = "9:26 pm", account = "12345")))
    }

    @Test
    fun missingFieldsFallBackAndAMissingCodeFailsTheParse() {
        val parsed = MpesaBrain.parse("MPESA", "AB12CD34EF Confirmed. Ksh50 paid.")!!
        assertEquals(ParsedTransaction("AB12CD34EF", "50", "Unknown", "N/A", "??/??/??", "??:??", "0",
            "AB12CD34EF Confirmed. Ksh50 paid."), parsed)
        // "Unknown" shows as UNKNO and "N/A" as xxxx.
        assertEquals("??:??.??/??/??.UNKNO>xxxx.\$50", MpesaBrain.formatForDisplay(parsed))
        // Without a code, parsing gives null.
        assertNull(MpesaBrain.parse("MPESA", "Confirmed. Ksh50 paid."))
    }
}
