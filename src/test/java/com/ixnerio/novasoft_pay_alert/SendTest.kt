/*
 * Runs queued sends over HTTPS to SheetServer, which Support starts once per test JVM and which
 * appends each accepted entry to sheet.csv, so tests check both item state and the sheet's text.
 * The last two tests start a second TLS server inside the JVM with fixed answers. They point Net
 * at it through the payalert.server property to check Net.post's error messages and which failures
 * SendWorker retries. setUp resets that property before every test.
 */
package com.ixnerio.novasoft_pay_alert

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.work.WorkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/** Sending items through Sender, WorkManager, SendWorker and Net to the sheet. */
@RunWith(RobolectricTestRunner::class)
class SendTest {
    private lateinit var c: Application

    @Before fun start() { c = setUp() }

    @Test fun smsItemsReachTheSheetOnceAndAWrongKeyFails() {
        val text = "Rs 5,100 received from Iqbal. TID 50000001"
        val first = receive(c, text)
        runWork(c, first)
        assertEquals(listOf("sent", "Saved to your sheet"), listOf(state(c, first), result(c, first)))
        // The row holds the action, sender and full text as quoted CSV cells.
        assertTrue(sheet.readText().contains("\"sms\",\"8558\",\"$text\""))
        val again = Store.newId()   // the same SMS, as another phone or a later start of the app sends it
        // A copy of the sent item, under a new id and back in "waiting", is sent again.
        Store.add(c, Store.get(c, first)!!.put("id", again).put("state", "waiting"))
        Sender.enqueue(c, again, 0)
        runWork(c, again)
        // The server finds the same SMS text already in the sheet and answers skipped.
        assertEquals(listOf("skipped", "Already in your sheet"), listOf(state(c, again), result(c, again)))
        // SheetServer accepts only "test-key".
        Store.setKey(c, "wrong-key")
        val unlinked = receive(c, "Rs 5,200 received from Javed. TID 50000002")
        runWork(c, unlinked)
        assertEquals(listOf("failed", "This phone is not linked any more. Link again."),
            listOf(state(c, unlinked), result(c, unlinked)))
    }

    @Test fun manualPaymentIsSentWithItsReceiptPhoto() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.window.decorView
        screen.find("Amount").setText("6100")
        screen.find("TID").setText("61000001")
        // Three known bytes to compare with what the server writes.
        val picked = File.createTempFile("picked", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        screen.find("Attach receipt photo").performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The picker's answer is returned as a file URI, which MainActivity copies into its own
        // files.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        screen.find("Add payment").performClick()
        val item = Store.all(c).single()
        val id = item.getString("id")
        val receipt = File(item.getString("attach"))
        runWork(c, id)
        assertEquals(listOf("sent", "Saved to your sheet (receipt attached)"), listOf(state(c, id), result(c, id)))
        // After a successful send the local copy is gone, and the server has written the same
        // bytes under the same file name beside the sheet.
        assertFalse(receipt.exists())
        assertEquals(listOf<Byte>(1, 2, 3), File(stubDir, receipt.name).readBytes().toList())
        // The cells run time, action, from, text, amount, name, via, tid; a manual item has an
        // empty sender and text.
        assertTrue(sheet.readText().contains("\"manual\",\"\",\"\",\"6100\",\"\",\"\",\"61000001\""))
    }

    /** A server of the test's own: /status/N answers N, /html a page, /loop redirects forever, /error/E {"ok":false,"error":E}. */
    private fun ownServer(): String {
        val pw = "changeit".toCharArray()
        // Loaded from the same keystore file SheetServer uses.
        val ks = KeyStore.getInstance("PKCS12").apply { File(stubDir, "stub.p12").inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        val ssl = SSLContext.getInstance("TLS", "Conscrypt").apply { init(kmf.keyManagers, null, null) }
        // Port 0 lets the system pick a free port, which is read back below.
        val server = ssl.serverSocketFactory.createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        // Daemon threads keep the endless accept loop from holding the JVM open; each connection
        // gets its own thread.
        thread(isDaemon = true) { while (true) server.accept().let { s -> thread(isDaemon = true) { s.use(::answer) } } }
        return "https://127.0.0.1:${server.localPort}"
    }

    private fun answer(s: Socket) {
        val input = s.getInputStream().buffered()
        // Reads one line byte by byte up to a newline; trim also drops the carriage return.
        val line = { generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }
            .map { it.toChar() }.joinToString("").trim() }
        val path = line().split(" ")[1]
        // Headers end at the first empty line. Only Content-Length is kept, and it is 0 when
        // absent.
        val length = generateSequence(line).takeWhile { it.isNotEmpty() }
            .firstOrNull { it.startsWith("content-length:", true) }?.substringAfter(":")?.trim()?.toInt() ?: 0
        input.readNBytes(length)
        // Takes what follows the second slash and URL-decodes it: "/error/server%20error" gives
        // "server error", and "/status/500" gives "500".
        val arg = URLDecoder.decode(path.substringAfter('/').substringAfter('/'), "UTF-8")
        val (status, body) = when {
            // Each redirect points back here, so a client that follows redirects never gets a
            // final answer.
            path == "/loop" -> "302 Found\r\nLocation: /loop" to ""
            // The status line is the code N with an arbitrary reason text, such as "500 X".
            path.startsWith("/status/") -> "$arg X" to ""
            path.startsWith("/error/") -> "200 OK" to """{"ok":false,"error":"$arg"}"""
            else -> "200 OK" to "<html>Sign in</html>"
        }
        s.getOutputStream().write(("HTTP/1.1 $status\r\nContent-Length: ${body.length}\r\n" +
            "Connection: close\r\n\r\n$body").toByteArray())
    }

    private fun postFails(url: String?): String {
        // null removes the address entirely.
        if (url == null) System.clearProperty("payalert.server") else System.setProperty("payalert.server", url)
        return try { Net.post(mapOf("key" to "k")); "no error" } catch (e: IOException) { e.message!! }
    }

    @Test fun netPostErrorPaths() {
        val own = ownServer()
        // No address and a plain http address give the same message.
        assertEquals("Server address is not set in AppConfig.kt", postFails(null))
        assertEquals("Server address is not set in AppConfig.kt", postFails(own.replace("https", "http")))
        assertEquals("Server error 500", postFails("$own/status/500"))
        assertTrue(postFails("$own/html").startsWith("The server did not answer correctly."))
        // The endless redirect ends as an error naming its 302 status.
        assertEquals("Server error 302", postFails("$own/loop"))
    }

    @Test fun sendWorkerRetriesServerAndNetworkErrorsOnly() {
        val own = ownServer()
        // A server-side error reply and a 503 are both retried: the work is queued again after one
        // attempt, and the item stays waiting.
        for ((path, tid) in listOf("/error/server%20error" to "91000001", "/status/503" to "91000002")) {
            System.setProperty("payalert.server", own + path)
            val id = receive(c, "Rs 9,100 received from Kamran. TID $tid")
            runWork(c, id)
            assertEquals(listOf(WorkInfo.State.ENQUEUED, 1), work(c, id)!!.let { listOf(it.state, it.runAttemptCount) })
            assertEquals("waiting", state(c, id))
        }
        // An "expired" reply is final: the work ends as succeeded, and the item is marked failed
        // with the plan message.
        System.setProperty("payalert.server", "$own/error/expired")
        val id = receive(c, "Rs 9,200 received from Kamran. TID 91000003")
        runWork(c, id)
        assertEquals(WorkInfo.State.SUCCEEDED, work(c, id)!!.state)
        assertEquals("failed", state(c, id))
        assertTrue(result(c, id).startsWith("Your trial / plan has ended."))
    }
}
