package com.zendefen.mpesal400enc

import java.io.Serializable

/**
 * Serializable so an instance can be put into an Intent extra or Bundle.
 */
data class MpesaTransaction(
    val code: String,
    val amount: String,
    val sender: String,
    val phone: String,
    val date: String,
    val time: String,
    val balance: String
) : Serializable
