/*
 * Turns an incoming SMS into a stored and announced transaction. processSms moves the work to an
 * IO coroutine, where the message must pass MpesaBrain's canHandle check and parse before anything
 * is saved. The insert into the Room transaction table comes next, because its row id is part of
 * the sync message. Only after a successful, non-duplicate insert does the text go to
 * NetworkService and the popup broadcast go out. Any failed step returns early and skips
 * everything after it.
 */
package com.zendefen.mpesal400enc.core

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.zendefen.mpesal400enc.MpesaTransaction
import com.zendefen.mpesal400enc.SmsReceiver
import com.zendefen.mpesal400enc.brains.MpesaBrain
import com.zendefen.mpesal400enc.brains.ParsedTransaction
import com.zendefen.mpesal400enc.database.AppDatabase
import com.zendefen.mpesal400enc.database.Transaction
import com.zendefen.mpesal400enc.network.NetworkService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object UniversalSmsEngine {
    
    /**
     * Every relevance check, parse and format in this object goes through this one brain.
     */
    private val currentBrain: MpesaBrain = MpesaBrain
    
    fun processSms(context: Context, sender: String, body: String) {
        Log.d("UniversalEngine", "Processing SMS from: $sender")
        
        // Each call starts a fresh, unretained IO coroutine, so callers return at once and nothing
        // here can cancel the job.
        CoroutineScope(Dispatchers.IO).launch {
            processSmsInternal(context, sender, body)
        }
    }
    
    private suspend fun processSmsInternal(context: Context, sender: String, body: String) {
        try {
            // Check if relevant SMS
            if (!currentBrain.canHandle(sender, body)) {
                Log.d("UniversalEngine", "Not a relevant SMS")
                return
            }
            
            // Parse transaction
            val parsed = currentBrain.parse(sender, body)
            if (parsed == null) {
                Log.e("UniversalEngine", "Failed to parse")
                return
            }
            
            Log.d("UniversalEngine", "Parsed: ${parsed.code}, ${parsed.amount}")
            
            // Check if duplicate
            val dbId = storeInDatabase(context, parsed)
            // A value of zero or less comes either from the duplicate check (-1) or from the
            // insert, and it stops the network send and the popup.
            if (dbId <= 0) {
                Log.d("UniversalEngine", "Duplicate or DB error")
                return
            }
            
            // Generate display format
            val displayText = currentBrain.formatForDisplay(parsed)
            // The sync text carries the database id, so storing has to come before this step.
            val syncMessage = currentBrain.formatForSync(dbId, parsed)
            
            // Send to network
            NetworkService.broadcastToDisplays(syncMessage)
            
            // Notify MainActivity (show popup) - using ParsedTransaction
            notifyMainActivity(context, dbId, parsed, displayText)
            
            Log.d("UniversalEngine", "✓ Processed → ID: $dbId")
            
        } catch (e: Exception) {
            Log.e("UniversalEngine", "Error: ${e.message}")
        }
    }
    
    private suspend fun storeInDatabase(context: Context, parsed: ParsedTransaction): Long {
        val dao = AppDatabase.getDatabase(context).transactionDao()
        
        // Simple duplicate check using DAO
        if (dao.codeExists(parsed.code) > 0) {
            Log.d("UniversalEngine", "Duplicate transaction: ${parsed.code}")
            return -1
        }
        
        // Format for storage (using template)
        val rawMessage = currentBrain.formatForDisplay(parsed)
        
        val transaction = Transaction(
            code = parsed.code,
            rawMessage = rawMessage
        )
        
        return dao.insert(transaction)
    }
    
    private fun notifyMainActivity(
        context: Context, 
        dbId: Long, 
        parsed: ParsedTransaction, 
        displayText: String
    ) {
        // Convert ParsedTransaction to MpesaTransaction for popup
        val mpesaTransaction = MpesaTransaction(
            code = parsed.code,
            amount = parsed.amount,
            sender = parsed.sender,
            phone = parsed.account,
            date = parsed.date,
            time = parsed.time,
            balance = parsed.balance
        )
        
        // A LocalBroadcastManager broadcast reaches only receivers registered inside this app's
        // process.
        val intent = Intent(SmsReceiver.ACTION_NEW_MPESA)
        intent.putExtra(SmsReceiver.EXTRA_TRANSACTION, mpesaTransaction)
        intent.putExtra(SmsReceiver.EXTRA_FORMATTED, displayText)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
