package com.zendefen.mpesal400enc.brains

/**
 * Interface for SMS parsing brains
 */
interface SmsBrain {
    /**
     * Returns the name of this brain (e.g., "MPESA")
     */
    fun getName(): String
    
    /**
     * Checks if this brain can handle the given SMS
     */
    fun canHandle(sender: String, body: String): Boolean
    
    /**
     * Parses the SMS body and returns a ParsedTransaction, or null if it cannot be parsed
     */
    fun parse(sender: String, body: String): ParsedTransaction?
    
    /**
     * Formats the parsed transaction for display
     */
    fun formatForDisplay(parsed: ParsedTransaction): String
    
    /**
     * Formats the parsed transaction for sync, prefixed with its database id and code
     */
    fun formatForSync(dbId: Long, parsed: ParsedTransaction): String
}
