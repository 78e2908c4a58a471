package com.zendefen.mpesal400enc.config

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every field has a default, so TransactionConfig() alone yields the MPESA setup. parsingPatterns
 * holds one entry per field, with a regex and the capture group to take; group 0 takes the whole
 * match, as for phone.
 */
@Entity(tableName = "transaction_configs")
data class TransactionConfig(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    
    val name: String = "MPESA",                    // "MPESA", "KCB", "DTB", etc.
    val description: String = "MPESA transaction parser",
    val color: String = "#4CAF50",           // Display color (hex)
    val senderNumber: String = ".*MPESA.*",      // Regex for sender
    val nameKeywords: String = "confirmed,received,ksh", // Comma-separated
    
    // JSON array of field patterns: [{"field": "code", "regex": "([A-Z0-9]{10})\\\\s+Confirmed", "group": 1}]
    val parsingPatterns: String = """[
    {"field": "code", "regex": "([A-Z0-9]{10})\\\\s+Confirmed", "group": 1},
    {"field": "amount", "regex": "Ksh([\\\\d,]+(?:\\\\.\\\\d{2})?)", "group": 1},
    {"field": "sender", "regex": "from\\\\s+([A-Za-z\\\\s]+?)(?:\\\\s+on|\\\\s+\\\\d)", "group": 1},
    {"field": "phone", "regex": "(?:07|\\\\+2547|2547|01)[0-9]{8}", "group": 0},
    {"field": "date", "regex": "on\\\\s+(\\\\d{1,2}/\\\\d{1,2}/\\\\d{2,4})", "group": 1},
    {"field": "time", "regex": "at\\\\s+(\\\\d{1,2}:\\\\d{2}\\\\s*[AP]?M?)", "group": 1},
    {"field": "balance", "regex": "balance\\\\s+is\\\\s+Ksh([\\\\d,]+(?:\\\\.\\\\d{2})?)", "group": 1}
]""",
    
    val displayTemplate: String = "{time}.{date}.{sender}>{phone}.{amount}/=",  // Local popup format
    val storageTemplate: String = "ID:{id}|CODE:{code}|{display}",  // Network sync format
    
    val isDefault: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
)
