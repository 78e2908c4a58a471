package com.zendefen.mpesal400enc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsMessage
import android.util.Log
import com.zendefen.mpesal400enc.core.UniversalSmsEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SmsReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_NEW_MPESA = "com.zendefen.ACTION_NEW_MPESA"
        const val EXTRA_TRANSACTION = "transaction_data"
        const val EXTRA_FORMATTED = "formatted_data"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns so the IO coroutine can finish
        // its work.
        val pendingResult = goAsync()

        CoroutineScope(Dispatchers.IO).launch {
            try {
                processSms(context, intent)
            } catch (e: Exception) {
                Log.e("SmsReceiver", "Error: ${e.message}")
            } finally {
                // The pending result is finished even on failure; otherwise the broadcast would
                // stay open until the system times it out.
                pendingResult.finish()
            }
        }
    }

    private fun processSms(context: Context, intent: Intent) {
        val bundle = intent.extras
        val pdus = bundle?.get("pdus") as? Array<*>

        // A multipart SMS arrives as several PDUs of one message; their bodies are joined in order.
        if (pdus.isNullOrEmpty()) return
        var sender = ""
        val body = StringBuilder()
        pdus.forEach { pdu ->
            val format = bundle?.getString("format")
            // The format extra tells the platform whether the PDU is GSM or CDMA encoding.
            val smsMessage = SmsMessage.createFromPdu(pdu as ByteArray, format)
            sender = smsMessage.displayOriginatingAddress ?: ""
            body.append(smsMessage.messageBody ?: "")
        }

        Log.d("SmsReceiver", "SMS from: $sender (${body.length} chars)")

        // Send every SMS to the engine
        UniversalSmsEngine.processSms(context, sender, body.toString())
    }
}
