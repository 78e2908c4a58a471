package com.zendefen.mpesal400enc.brains

/**
 * Parsed transaction data structure
 */
data class ParsedTransaction(
    val code: String,
    val amount: String,
    val sender: String,
    val account: String,
    val date: String,
    val time: String,
    val balance: String,
    val rawBody: String
)
