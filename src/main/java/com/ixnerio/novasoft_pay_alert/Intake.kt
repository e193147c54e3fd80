package com.ixnerio.novasoft_pay_alert

import android.content.Context
import org.json.JSONObject

/**
 * Single entry point. Turns a detected payment message into a pending item,
 * shows the notification, and (Automatic mode only) starts the undo countdown.
 * Also guards against duplicates (SMS + notification + two SIMs all firing
 * for the same receipt).
 */
object Intake {
    private val recent = ArrayDeque<Pair<String, Long>>() // key -> time

    fun capture(c: Context, from: String, body: String, src: String): Boolean {
        // One lock covers the duplicate check and the add. Two sources reporting the same receipt
        // at once cannot both pass.
        synchronized(this) {
            val mode = Store.mode(c)
            if (mode != "auto" && mode != "ask") return false
            if (Store.key(c).isEmpty()) return false
            if (!SmsFilter.isPayment(from, body)) return false

            val p = SmsFilter.parse(body, from)
            val now = System.currentTimeMillis()
            // Prune old recents, then check duplicate by TID or amount.
            while (recent.isNotEmpty() && now - recent.first().second > 180_000) {
                recent.removeFirst()
            }
            // TIDs are compared ignoring case. Without a TID, two payments of the same amount
            // within 3 minutes count as one.
            val dupKey = if (p.tid.isNotEmpty()) "t:" + p.tid.uppercase()
            else "a:" + p.amount
            if (recent.any { it.first == dupKey }) return false
            recent.addLast(dupKey to now)

            val obj = JSONObject()
                .put("id", Store.newId())
                .put("kind", "sms")
                .put("state", if (mode == "ask") "approval" else "waiting")
                .put("created", now)
                .put("from", from)
                .put("text", body)
                .put("amount", p.amount)
                .put("name", p.name)
                .put("via", p.via)
                .put("tid", p.tid)
                .put("src", src)
            Store.add(c, obj)
            // Only Automatic mode schedules sending after UNDO_SECONDS. Ask mode waits for
            // Approve.
            if (mode == "auto") Sender.enqueue(c, obj.getString("id"),
                AppConfig.UNDO_SECONDS)
            Notifier.payment(c, obj, mode == "ask")
            return true
        }
    }
}
