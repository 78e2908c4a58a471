/*
 * Recognises M-PESA confirmation texts, extracts their fields with one regex per field, and
 * renders the result as compact text. canHandle gates a message, then parse runs the extractors.
 * Code and amount are required, and every other field falls back to a placeholder.
 * formatForDisplay builds TIME.DATE.SENDER>ACCOUNT.$AMOUNT, converting the time to 24-hour form
 * and masking the phone, and formatForSync prefixes that line with the database id and code. The
 * object keeps no state; each regex is compiled on every call.
 */
package com.zendefen.mpesal400enc.brains

import android.util.Log
import java.util.regex.Pattern

/**
 * MPESA SMS Parser and Formatter
 */
object MpesaBrain : SmsBrain {
    
    override fun getName() = "MPESA"
    
    /**
     * All three tests are case-insensitive substring checks, so a body lacking either "Confirmed"
     * or "Ksh" is rejected whatever the sender.
     */
    override fun canHandle(sender: String, body: String): Boolean {
        return sender.contains("MPESA", ignoreCase = true) && 
               body.contains("Confirmed", ignoreCase = true) &&
               body.contains("Ksh", ignoreCase = true)
    }
    
    override fun parse(sender: String, body: String): ParsedTransaction? {
        Log.d("MpesaBrain", "Parsing MPESA SMS")
        
        // Failure comes back as null in two ways: a missing code or amount returns null early, and
        // any exception thrown by an extractor is logged and also becomes null.
        return try {
            // Extract transaction code (10 alphanumeric chars before "Confirmed")
            val code = extractCode(body) ?: return null
            
            // Extract amount
            val amount = extractAmount(body) ?: return null
            
            // Extract sender name
            val senderName = extractSender(body) ?: "Unknown"
            
            // Extract phone number
            val phone = extractPhone(body) ?: "N/A"
            
            // Extract date
            val date = extractDate(body) ?: "??/??/??"
            
            // Extract time
            val time = extractTime(body) ?: "??:??"
            
            // Extract balance
            val balance = extractBalance(body) ?: "0"
            
            ParsedTransaction(
                code = code,
                amount = amount,
                sender = senderName,
                account = phone,
                date = date,
                time = time,
                balance = balance,
                rawBody = body
            )
        } catch (e: Exception) {
            Log.e("MpesaBrain", "Parse error: ${e.message}")
            null
        }
    }
    
    override fun formatForDisplay(parsed: ParsedTransaction): String {
        // TIME.DATE.SENDER>MASKEDACCOUNT.$AMOUNT
        val time24 = convertTo24Hour(parsed.time)
        // For example, "0712345678" loses its leading 0 to become "712345678" and then
        // "71xxxxx678"; "+254712345678" keeps only what follows "254". A stripped number of five
        // or fewer characters is shown unmasked.
        val maskedAccount = if (parsed.account != "N/A" && parsed.account.length >= 4) {
            // Strip the country code or leading 0, then keep the first 2 and last 3 digits
            val phone = if (parsed.account.startsWith("254") || parsed.account.startsWith("+254")) {
                parsed.account.substringAfter("254")
            } else if (parsed.account.startsWith("0")) {
                parsed.account.substringAfter("0")
            } else parsed.account
            if (phone.length > 5) {
                phone.substring(0, 2) + "xxxxx" + phone.substring(phone.length - 3)
            } else phone
        } else "xxxx"
        
        // For example, time "9:26 PM", date "5/6/24", sender "JOHN DOE" and amount "1,500" give
        // "21:26.5/6/24.JOHN >71xxxxx678.$1,500"; take(5) keeps the trailing space, and ${'$'}
        // emits a literal dollar sign.
        return "$time24.${parsed.date}.${parsed.sender.take(5).uppercase()}>$maskedAccount.${'$'}${parsed.amount}"
    }
    
    override fun formatForSync(dbId: Long, parsed: ParsedTransaction): String {
        return "ID:$dbId|CODE:${parsed.code}|${formatForDisplay(parsed)}"
    }
    
    private fun extractCode(body: String): String? {
        // find returns the first run of ten letters or digits that is followed by whitespace and
        // "Confirmed".
        val regex = Pattern.compile("([A-Z0-9]{10})\\s+Confirmed", Pattern.CASE_INSENSITIVE)
        val matcher = regex.matcher(body)
        return if (matcher.find()) matcher.group(1) else null
    }
    
    private fun extractAmount(body: String): String? {
        val regex = Pattern.compile("Ksh([\\d,]+(?:\\.\\d{2})?)", Pattern.CASE_INSENSITIVE)
        val matcher = regex.matcher(body)
        // find takes the first "Ksh" figure in the body; the decimal part is then cut off, so
        // "Ksh1,500.00" becomes "1,500" while the comma is kept.
        val rawAmount = if (matcher.find()) matcher.group(1) else return null
        return rawAmount.substringBefore(".")
    }
    
    private fun extractSender(body: String): String? {
        // Look for "from [NAME] on" pattern
        val regex = Pattern.compile("from\\s+([A-Za-z\\s]+?)(?:\\s+on|\\s+\\d)", Pattern.CASE_INSENSITIVE)
        val matcher = regex.matcher(body)
        return if (matcher.find()) matcher.group(1)?.trim() else null
    }
    
    private fun extractPhone(body: String): String? {
        // Look for 07XXXXXXXX, 01XXXXXXXX, 2547XXXXXXXX or +2547XXXXXXXX
        val regex = Pattern.compile("(?:07|\\+2547|2547|01)[0-9]{8}")
        val matcher = regex.matcher(body)
        return if (matcher.find()) matcher.group(0) else null
    }
    
    private fun extractDate(body: String): String? {
        // Look for DD/MM/YY or D/M/YY
        val regex = Pattern.compile("on\\s+(\\d{1,2}/\\d{1,2}/\\d{2,4})", Pattern.CASE_INSENSITIVE)
        val matcher = regex.matcher(body)
        return if (matcher.find()) matcher.group(1) else null
    }
    
    private fun extractTime(body: String): String? {
        // Look for at HH:MM AM/PM
        val regex = Pattern.compile("at\\s+(\\d{1,2}:\\d{2}\\s*[AP]?M?)", Pattern.CASE_INSENSITIVE)
        val matcher = regex.matcher(body)
        return if (matcher.find()) matcher.group(1) else null
    }
    
    private fun extractBalance(body: String): String? {
        // Unlike extractAmount, the balance keeps both its commas and its decimals.
        val regex = Pattern.compile("balance\\s+is\\s+Ksh([\\d,]+(?:\\.\\d{2})?)", Pattern.CASE_INSENSITIVE)
        val matcher = regex.matcher(body)
        return if (matcher.find()) matcher.group(1) else null
    }
    
    private fun convertTo24Hour(time: String): String {
        // Convert "9:26 PM" to "21:26"
        return try {
            if (time.contains("PM", ignoreCase = true)) {
                val parts = time.replace("PM", "", ignoreCase = true).trim().split(":")
                val hour = parts[0].toInt()
                // "9:26 PM" becomes "21:26", while "12:05 PM" stays at hour 12; hours are not
                // zero-padded.
                val adjustedHour = if (hour < 12) hour + 12 else hour
                "$adjustedHour:${parts[1]}"
            } else if (time.contains("AM", ignoreCase = true)) {
                // "12:xx AM" is the first hour of the day, "00:xx".
                time.replace("AM", "", ignoreCase = true).trim().replace(Regex("^12:"), "00:")
            } else {
                // Times without AM or PM, including the "??:??" placeholder from parse, are
                // returned as given; a non-numeric hour makes toInt throw and yields "??:??".
                time
            }
        } catch (e: Exception) {
            "??:??"
        }
    }
}
