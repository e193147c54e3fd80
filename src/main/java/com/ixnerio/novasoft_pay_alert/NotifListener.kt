/*
 * Listens to notifications posted by other apps and joins each one's title with its long or short
 * text. Short or repeated texts are dropped, and the rest go to Intake.capture with the app's
 * label as the sender and "notif" as the source.
 */
package com.ixnerio.novasoft_pay_alert

import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationManagerCompat

class NotifListener : NotificationListenerService() {
    companion object {
        /**
         * Reports whether the user has granted this app notification access.
         */
        fun enabled(c: Context): Boolean =
            NotificationManagerCompat.getEnabledListenerPackages(c).contains(c.packageName)
    }

    /**
     * Holds the last 50 package|text keys, oldest first; each service instance has its own copy.
     */
    private val seen = ArrayDeque<String>()

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        try {
            sbn ?: return
            if (sbn.packageName == packageName) return  // ignore own notifications
            if (sbn.isOngoing) return
            val label = appLabel(sbn.packageName)
            if (label.isEmpty()) return
            val extras = sbn.notification.extras
            val title = extras.getCharSequence("android.title")?.toString().orEmpty()
            val body = (extras.getCharSequence("android.bigText")
                ?: extras.getCharSequence("android.text"))?.toString().orEmpty()
            val text = ("$title. $body").trim()
            // Texts under 10 characters after joining are skipped; when title and body are both
            // empty, the result is just ".".
            if (text.length < 10) return

            // De-dup: same app + same text among the last 50 seen.
            val k = sbn.packageName + "|" + text
            if (seen.contains(k)) return
            seen.addLast(k); if (seen.size > 50) seen.removeFirst()

            Intake.capture(applicationContext, label, text, "notif")
        } catch (_: Exception) {
            // never crash the listener
        }
    }

    private fun appLabel(pkg: String): String = try {
        val pm = packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (_: Exception) { "" }
}
