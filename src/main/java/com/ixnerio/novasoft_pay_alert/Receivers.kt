package com.ixnerio.novasoft_pay_alert

import android.content.Context

/**
 * "Save" tapped — an item awaiting approval becomes "waiting" and is queued
 * for sending right away.
 */
fun approve(c: Context, id: String): Boolean {
    // Only an item still in "approval" becomes "waiting". Any other state is left unchanged.
    val approved = Store.update(c, id) {
        if (it.optString("state") == "approval") it.put("state", "waiting")
    }
    if (approved) {
        Sender.enqueue(c, id, delaySeconds = 0)
        Notifier.info(c, id, "Saving payment…", "It will be added to your sheet.")
    }
    return approved
}

/**
 * "Ignore" tapped — drop it: cancel any pending send AND the item itself,
 * and remove its notification.
 */
fun ignore(c: Context, id: String) {
    // The queued send is cancelled before the item is removed, so it cannot start on the item in
    // between.
    Sender.cancel(c, id)
    Store.remove(c, id)
    Notifier.cancel(c, id)
}
