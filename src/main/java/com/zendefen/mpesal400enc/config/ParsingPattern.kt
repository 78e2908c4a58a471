/*
 * Holds a field name, a regex, and the capture group to read, which defaults to 1.
 */
package com.zendefen.mpesal400enc.config

data class ParsingPattern(
    val field: String,
    val regex: String,
    val group: Int = 1
)
