/*
 * Turns an incoming SMS broadcast into one Intake.capture call per sender, but only when Store
 * reports mode "auto" or "ask" and a non-empty key.
 */
package com.ixnerio.novasoft_pay_alert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val mode = Store.mode(c)
        if (mode != "auto" && mode != "ask") return
        if (Store.key(c).isEmpty()) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        // concatenate multi-part bodies per sender before handing to the engine
        val bySender = LinkedHashMap<String, StringBuilder>()
        for (m in messages) {
            if (m == null) continue
            // A message with neither address is grouped under an empty string.
            val from = m.originatingAddress ?: m.displayOriginatingAddress ?: ""
            // Parts are appended in arrival order, so a message split into segments reaches Intake
            // as one body.
            bySender.getOrPut(from) { StringBuilder() }.append(m.messageBody ?: "")
        }
        for ((from, body) in bySender) Intake.capture(c, from, body.toString(), "sms")
    }
}
