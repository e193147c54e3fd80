package com.ixnerio.novasoft_pay_alert

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The app as Robolectric starts it from the manifest, linked with [key], in [mode], sending to the stand-in. */
fun setUp(key: String = "test-key", mode: String = "auto"): Application {
    val c = RuntimeEnvironment.getApplication()
    WorkManagerTestInitHelper.initializeTestWorkManager(
        c, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    shadowOf(c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    Store.setKey(c, key)
    Store.setMode(c, mode)
    System.setProperty("payalert.server", stubUrl())
    return c
}

val stubDir = File(System.getProperty("stub.dir"))
val sheet = File(stubDir, "sheet.csv")

/** The stand-in given by -Dstub.url, else stubs/SheetServer.java started once a test JVM on a new sheet; key "test-key". */
fun stubUrl(): String = System.getProperty("stub.url") ?: synchronized(System::class.java) {
    sheet.delete()
    val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/SheetServer.java",
        "$stubDir/stub.p12", "changeit", "0", sheet.path, "test-key").redirectErrorStream(true).start()
    Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
    val url = p.inputStream.bufferedReader().readLine().substringAfter(" ")
    System.setProperty("stub.url", url)
    url
}

fun idle(minutes: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

/** SMS_RECEIVED as the phone delivers it: one GSM SMS-DELIVER PDU, UCS2 body, numeric sender. */
fun sms(from: String, text: String): Intent {
    val addr = (if (from.length % 2 == 1) from + "F" else from).chunked(2)
        .map { "${it[1]}${it[0]}".toInt(16).toByte() }
    val ud = text.toByteArray(Charsets.UTF_16BE)
    val pdu = byteArrayOf(0, 4, from.length.toByte(), 0x81.toByte()) + addr +
        byteArrayOf(0, 8, 0x62, 0x21, 0x61, 0, 0, 0, 0, ud.size.toByte()) + ud
    return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
}

/** Delivers [text] from [from] and returns the id of the item it made. */
fun receive(c: Context, text: String, from: String = "8558"): String {
    c.sendBroadcast(sms(from, text))
    idle()
    return Store.all(c).first { it.getString("text") == text }.getString("id")
}

fun state(c: Context, id: String) = Store.get(c, id)!!.getString("state")
fun result(c: Context, id: String) = Store.get(c, id)!!.optString("result")

fun work(c: Context, id: String): WorkInfo? =
    WorkManager.getInstance(c).getWorkInfosForUniqueWork("send_$id").get().firstOrNull()

/** The system's scheduler: network up and delay over, so the queued send runs now. */
fun runWork(c: Context, id: String) {
    val w = work(c, id)!!.id
    WorkManagerTestInitHelper.getTestDriver(c)!!.apply { setAllConstraintsMet(w); setInitialDelayMet(w) }
}

fun notification(c: Context, id: String) =
    shadowOf(c.getSystemService(NotificationManager::class.java)).getNotification(id.hashCode())

/** Taps the notification button [label] of item [id]. */
fun tap(c: Context, id: String, label: String) {
    notification(c, id).actions.first { it.title == label }.actionIntent.send()
    idle()
}

fun View.views(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).views() } else emptyList()

/** The text view, field or button that shows or hints [label]. */
fun View.find(label: String): TextView = views().filterIsInstance<TextView>()
    .first { it.text.toString() == label || it.hint?.toString() == label }
