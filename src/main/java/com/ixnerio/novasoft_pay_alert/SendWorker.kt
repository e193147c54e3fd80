/*
 * Runs as the WorkManager job that Sender queues for one stored item id. It reads the item from
 * Store and continues only if the item is "waiting" and a key is set. It then builds form fields
 * by item kind, posts them with Net.post, and writes the state and a user-facing result back to
 * the item. Result.success ends the job for good, including when nothing was done. Result.retry
 * reschedules it with Sender's 30-second exponential backoff.
 */
package com.ixnerio.novasoft_pay_alert

import android.content.Context
import android.util.Base64
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File

/**
 * Sends one queued item to the server and records the outcome on the item.
 */
class SendWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val c = applicationContext
        // A missing id or a removed item (for example after Ignore) ends the job without retrying.
        val id = inputData.getString("id") ?: return Result.success()
        val item = Store.get(c, id) ?: return Result.success()

        // No longer waiting to be sent — nothing to do.
        if (item.optString("state") != "waiting") return Result.success()

        val key = Store.key(c)
        // With no key the item stays "waiting" and nothing is recorded. A later enqueue is needed
        // to send it.
        if (key.isEmpty()) return Result.success()

        val p = HashMap<String, String>()
        p["key"] = key
        // Any kind other than "sms" is sent as a manual entry.
        if (item.optString("kind") == "sms") {
            // SMS items: send the raw sender and message text.
            p["action"] = "sms"
            p["from"] = item.optString("from")
            p["text"] = item.optString("text")
        } else {
            // Manual entries: send the entered fields.
            p["action"] = "manual"
            // For example, 1500.5 becomes "1500.50" and 1500.0 becomes "1500".
            p["amount"] = Sender.plainAmount(item.optDouble("amount", 0.0))
            p["name"] = item.optString("name")
            p["via"] = item.optString("via")
            p["tid"] = item.optString("tid")
            p["note"] = item.optString("note")
            p["src"] = item.optString("src", "typed")
            // Receipt photo (manual entries only), attached only when under 3,000,000 bytes.
            val attach = item.optString("attach", "")
            if (attach.isNotEmpty()) {
                val f = File(attach)
                // A missing file or one of 3,000,000 bytes or more is left out silently. The entry
                // is still sent.
                if (f.exists() && f.length() < 3_000_000) {
                    p["photo"] = Base64.encodeToString(
                        f.readBytes(), Base64.NO_WRAP,
                    )
                    p["photoName"] = f.name
                }
            }
        }

        return try {
            val r = Net.post(p)
            if (r.optBoolean("ok")) {
                val skipped = r.optString("skipped", "")
                val confirmed = r.optBoolean("confirmed")
                // Order matters here: confirmed wins over any skipped reason, and unknown skipped
                // reasons fall to the generic text.
                val result = when {
                    confirmed -> "✅ Confirmed by bank SMS"
                    skipped == "duplicate" -> "Already in your sheet"
                    skipped == "already_confirmed_by_bank" -> "Already confirmed by bank SMS"
                    skipped.isNotEmpty() -> "Not a payment message"
                    else -> "Saved to your sheet"
                }
                Store.update(c, id) {
                    // The state follows skipped alone, so a confirmed reply that also carries
                    // skipped is stored as "skipped".
                    it.put("state", if (skipped.isEmpty()) "sent" else "skipped")
                    // Note when the server reports the receipt as attached.
                    val att = r.optString("attachment")
                    it.put("result", result + if (att.isNotEmpty()) " (receipt attached)" else "")
                }
                // Sent — delete the local receipt file.
                val attach = item.optString("attach", "")
                // The file is deleted after success even if it was too large to attach.
                if (attach.isNotEmpty()) { File(attach).delete() }
                Result.success()
            } else {
                // A reply with no "error" field is recorded as the literal result "error".
                when (val err = r.optString("error", "error")) {
                    "too many requests", "server error" -> Result.retry()
                    else -> {
                        Store.update(c, id) {
                            it.put("state", "failed")
                            it.put(
                                "result",
                                when (err) {
                                    "unauthorized" -> "This phone is not linked any more. Link again."
                                    "expired" -> "Your trial / plan has ended. Open the app and pay to continue, then tap Try again."
                                    else -> err
                                },
                            )
                        }
                        Result.success()
                    }
                }
            }
        } catch (e: Exception) {
            // runAttemptCount starts at 0, so failure is recorded on the 61st run after an
            // exception. Runs before that retry.
            if (runAttemptCount >= 60) {
                Store.update(c, id) {
                    it.put("state", "failed")
                    it.put("result", e.message ?: "Could not send")
                }
                Result.success()
            } else Result.retry()
        }
    }
}
