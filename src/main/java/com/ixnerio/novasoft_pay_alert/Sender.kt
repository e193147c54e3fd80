package com.ixnerio.novasoft_pay_alert

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.floor

object Sender {

    /** Queue a payment for sending. Idempotent — same id replaces old job. */
    fun enqueue(c: Context, id: String, delaySeconds: Long) {
        val req = OneTimeWorkRequest.Builder(SendWorker::class.java)
            .setInputData(workDataOf("id" to id))
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // REPLACE cancels any pending or running send for this id and starts over with the new
        // delay and a fresh attempt count.
        WorkManager.getInstance(c)
            .enqueueUniqueWork("send_$id", ExistingWorkPolicy.REPLACE, req)
    }

    fun cancel(c: Context, id: String) {
        WorkManager.getInstance(c).cancelUniqueWork("send_$id")
    }

    // Locale-stable plain amount: whole numbers without decimals, otherwise
    // two decimals with a '.' separator and no grouping.
    fun plainAmount(v: Double): String =
        if (v == floor(v)) v.toLong().toString()
        else String.format(Locale.US, "%.2f", v)
}
