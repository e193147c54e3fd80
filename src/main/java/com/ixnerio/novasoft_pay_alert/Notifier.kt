/*
 * Builds and posts this app's notifications on one high-importance channel. There are three kinds:
 * payment alerts whose buttons broadcast to ActionReceiver, silent status updates, and
 * cancellation. Each posting method first creates the channel, then returns without posting if
 * notification permission is missing. Notification ids come from the item id's hashCode, so a
 * status update for an item replaces that item's payment alert, and cancel removes either one.
 */
package com.ixnerio.novasoft_pay_alert

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.util.Locale
import kotlin.math.floor

object Notifier {
    private const val CHANNEL = "payments"

    /**
     * Both posting methods call this before they post. Below API 26 there are no channels, so it
     * does nothing there.
     */
    private fun ensureChannel(c: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL, "Payments", NotificationManager.IMPORTANCE_HIGH)
            ch.description = "Payment received alerts"
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(ch)
        }
    }

    /**
     * Below API 33, posting needs no runtime permission, so only newer devices check
     * POST_NOTIFICATIONS.
     */
    private fun allowed(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The same id string always gives the same int, so posting again for one item updates its
     * notification instead of adding a new one.
     */
    private fun nid(id: String) = id.hashCode()

    private fun openApp(c: Context): PendingIntent {
        val i = Intent(c, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 is shared by every notification's tap intent. That is fine because the
        // intent carries no per-item data.
        return PendingIntent.getActivity(
            c, 0, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Extras do not make two PendingIntents distinct. The per-item request code keeps one item's
     * button from overwriting another item's "id" extra under FLAG_UPDATE_CURRENT.
     */
    private fun button(c: Context, action: String, id: String, request: Int): PendingIntent {
        val i = Intent(c, ActionReceiver::class.java).setAction(action).putExtra("id", id)
        return PendingIntent.getBroadcast(
            c, request, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    // 1500.0 -> "1,500" ; 1500.50 -> "1,500.50"
    fun money(v: Double): String =
        if (v == floor(v)) String.format(Locale.US, "%,d", v.toLong())
        else String.format(Locale.US, "%,.2f", v)

    /** [ask] = true → "Save/Ignore" buttons; false → "Undo (15s)". */
    fun payment(c: Context, item: JSONObject, ask: Boolean) {
        // The channel is created even when permission is denied, so it exists once the user grants
        // it.
        ensureChannel(c)
        if (!allowed(c)) return
        val id = item.optString("id")
        // This number is the notification id, and also the base for the button request codes: +0
        // Save, +1 Ignore, +2 Undo.
        val baseId = nid(id)

        // A missing amount shows as "Rs 0".
        val amtStr = "Rs " + money(item.optDouble("amount", 0.0))
        val who = listOf(item.optString("name"), item.optString("via")).filter { it.isNotBlank() }
        // Blank name or via parts are dropped. With both present it reads like "Rs 1,500 · name ·
        // via"; with neither it is just "Rs 1,500".
        val short = "$amtStr${if (who.isEmpty()) "" else " · ${who.joinToString(" · ")}"}"
        val tid = item.optString("tid")
        // The TID only appears in the expanded big-text view.
        val full = short + if (tid.isNotBlank()) "\nTID: $tid" else ""

        val builder = NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(if (ask) "🔔 New payment found – save it?" else "✅ Payment received")
            .setContentText(short)
            .setStyle(NotificationCompat.BigTextStyle().bigText(full))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(openApp(c))
            .setAutoCancel(true)

        if (ask) {
            builder
                .addAction(
                    0, "✅ Save",
                    button(c, ActionReceiver.APPROVE, id, baseId),
                )
                .addAction(
                    0, "❌ Ignore",
                    button(c, ActionReceiver.IGNORE, id, baseId + 1),
                )
        } else {
            builder.addAction(
                0, "↩️ Undo (15s)",
                button(c, ActionReceiver.UNDO, id, baseId + 2),
            )
        }

        try {
            NotificationManagerCompat.from(c).notify(baseId, builder.build())
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS revoked between the check and the call.
        }
    }

    fun info(c: Context, id: String, title: String, text: String) {
        ensureChannel(c)
        if (!allowed(c)) return
        val n = NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            // Status updates must not buzz or re-alert every time state changes.
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(openApp(c))
            .setAutoCancel(true)
            .build()
        // If permission is revoked between the check and the call, the status update is silently
        // dropped.
        try {
            NotificationManagerCompat.from(c).notify(nid(id), n)
        } catch (e: SecurityException) {
        }
    }

    fun cancel(c: Context, id: String) {
        // Cancelling needs no permission check. It removes whichever payment alert or status
        // update currently has this id.
        NotificationManagerCompat.from(c).cancel(nid(id))
    }
}
