/*
 * Dispatches notification button broadcasts for one stored item, named by the "id" extra, to
 * approve, ignore or undo handling. Undo relies on the item's stored state to decide whether its
 * pending send can still be stopped.
 */
package com.ixnerio.novasoft_pay_alert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Handles Approve / Ignore / Undo from notification buttons. */
class ActionReceiver : BroadcastReceiver() {
    companion object {
        const val APPROVE = "com.ixnerio.payalert.APPROVE"
        const val IGNORE = "com.ixnerio.payalert.IGNORE"
        const val UNDO = "com.ixnerio.payalert.UNDO"
    }
    override fun onReceive(c: Context, intent: Intent) {
        val id = intent.getStringExtra("id") ?: return
        when (intent.action) {
            APPROVE -> approve(c, id)
            IGNORE -> ignore(c, id)
            UNDO -> {
                val o = Store.get(c, id)
                // Only items still in the "waiting" state can be undone; any other state, or a
                // missing item, gets the too-late message.
                if (o != null && o.optString("state") == "waiting") {
                    Sender.cancel(c, id)
                    Store.remove(c, id)
                    Notifier.info(c, id, "↩️ Undone", "This payment was not saved.")
                } else {
                    Notifier.info(c, id, "Already saved",
                        "Too late to undo – it is in your sheet.")
                }
            }
        }
    }
}
