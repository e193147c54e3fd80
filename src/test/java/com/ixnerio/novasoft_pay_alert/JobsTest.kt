/*
 * Runs each user-facing job through the entry point Android would use: an SMS broadcast, a
 * notification handed to NotifListener, a tap on a notification action, the launched main screen,
 * or an uncaught exception on a thread. Every test starts from setUp in Support.kt, linked with
 * "test-key" in auto mode. Results are checked through Store, the posted notifications,
 * WorkManager's test driver and views found by their text. Queued sends stay ENQUEUED until a test
 * calls runWork, so a test can look at an item both before and after it is sent.
 */
package com.ixnerio.novasoft_pay_alert

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.work.WorkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.Permission

/** One test a job, each started where Android starts it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private lateinit var c: Application

    /**
     * Runs before each test and resets the key, the mode and WorkManager's test instance.
     */
    @Before fun start() { c = setUp() }

    /**
     * Starts from the package's launch intent, as a tap on the home-screen icon would, and is
     * taken through create, start and resume.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
        c.packageManager.getLaunchIntentForPackage(c.packageName)).setup().get()

    @Test fun paymentSmsBecomesItemAndNotification() {
        // This message names an amount but also carries an OTP; single() below fails if it
        // produced an item too.
        c.sendBroadcast(sms("8558", "Your OTP is 4821 for Rs 900. Do not share"))
        val id = receive(c, "Rs 1,500.00 received from ALI KHAN. TID 10000001")
        val item = Store.all(c).single()
        // The amount 1500.0 reads back as "1500", the upper-case name comes back in title case,
        // and via is filled in from the sender code.
        assertEquals(listOf("1500", "Ali Khan", "JazzCash", "10000001", "waiting"),
            listOf("amount", "name", "via", "tid", "state").map { item.optString(it) })
        // Support finds a notification by the hashCode of the item's id, so each item has one
        // notification.
        assertEquals("✅ Payment received", notification(c, id).extras.getString(Notification.EXTRA_TITLE))
        // Queued but not run: the work waits for runWork to meet its constraints and initial
        // delay.
        assertEquals(WorkInfo.State.ENQUEUED, work(c, id)!!.state)
    }

    @Test fun otherAppsPaymentNotificationBecomesItem() {
        // The installed package's app label is what the item records as via.
        shadowOf(c.packageManager).installPackage(PackageInfo().apply {
            packageName = "pk.wallet"
            applicationInfo = ApplicationInfo().apply { packageName = "pk.wallet"; nonLocalizedLabel = "Easypaisa" }
        })
        val n = Notification.Builder(c, "x").setContentTitle("Money received")
            .setContentText("Rs 700 received from Sara Ahmed. TID 20000001").build()
        // Creates the service directly and feeds it a StatusBarNotification, as the system would
        // post one.
        val listener = Robolectric.buildService(NotifListener::class.java).create().get()
        listener.onNotificationPosted(StatusBarNotification("pk.wallet", "pk.wallet", 1, null, 0, 0, n,
            Process.myUserHandle(), null, 0L))
        val item = Store.all(c).single()
        assertEquals(listOf("700", "Sara Ahmed", "Easypaisa", "notif"),
            listOf("amount", "name", "via", "src").map { item.optString(it) })
    }

    @Test fun askModeSaveAndIgnore() {
        Store.setMode(c, "ask")
        // In ask mode, captured items wait in state "approval" until a notification button is
        // tapped.
        val save = receive(c, "Rs 200 received from Asad. TID 30000001")
        val drop = receive(c, "Rs 300 received from Bina. TID 30000002")
        assertEquals("approval", state(c, save))
        tap(c, save, "✅ Save")
        val queued = work(c, save)!!.id
        assertEquals("waiting", state(c, save))
        assertEquals("Saving payment…", notification(c, save).extras.getString(Notification.EXTRA_TITLE))
        // A second approval of the same item returns false, and the queued work keeps its id, so
        // no second send is queued.
        assertFalse(approve(c, save))
        assertEquals(queued, work(c, save)!!.id)
        // Ignoring removes both the item and its notification.
        tap(c, drop, "❌ Ignore")
        assertNull(Store.get(c, drop))
        assertNull(notification(c, drop))
    }

    @Test fun undoBeforeSendingButNotAfter() {
        val undo = receive(c, "Rs 400 received from Dawood. TID 40000001")
        val keep = receive(c, "Rs 450 received from Erum. TID 40000002")
        // Undo before the send runs deletes the item and cancels its work.
        tap(c, undo, "↩️ Undo (15s)")
        assertNull(Store.get(c, undo))
        assertEquals(WorkInfo.State.CANCELLED, work(c, undo)!!.state)
        assertEquals("↩️ Undone", notification(c, undo).extras.getString(Notification.EXTRA_TITLE))
        runWork(c, keep)
        // Once the send has run, Undo leaves the item "sent" and says so in the notification.
        tap(c, keep, "↩️ Undo (15s)")
        assertEquals("sent", state(c, keep))
        assertEquals("Already saved", notification(c, keep).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun manualPaymentIsQueuedAtOnce() {
        val screen = launch().window.decorView
        // The comma is removed before parsing, so the stored amount is "2500".
        screen.find("Amount").setText("2,500")
        screen.find("Name").setText("Farah")
        screen.find("TID").setText("60000001")
        screen.find("Add payment").performClick()
        val item = Store.all(c).single()
        assertEquals(listOf("manual", "waiting", "2500", "Farah", "60000001"),
            listOf("kind", "state", "amount", "name", "tid").map { item.optString(it) })
        assertEquals(WorkInfo.State.ENQUEUED, work(c, item.getString("id"))!!.state)
        // find throws when no view has this text, so this line checks the new list entry.
        screen.find("Rs 2,500 · Farah\nwaiting")
    }

    @Test fun setupStoresKeyAndModeAndNothingIsCapturedWithoutKey() {
        // Without a link key nothing is captured, even an SMS that reads as a payment.
        Store.setKey(c, "")
        val activity = launch()
        // The notification permission is listed because the SDK in use is TIRAMISU or newer.
        assertEquals(listOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        c.sendBroadcast(sms("8558", "Rs 700 received from Ghazala. TID 70000001"))
        idle()
        assertTrue(Store.all(c).isEmpty())
        val screen = activity.window.decorView
        // The spaces around the key are trimmed on save.
        screen.find("Link key").setText(" abc ")
        screen.find("Ask").performClick()
        screen.find("Save setup").performClick()
        assertEquals(listOf("abc", "ask"), listOf(Store.key(c), Store.mode(c)))
        screen.find("Notification access: off")
        screen.find("Open notification access").performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun failedItemIsListedAndTriedAgain() {
        // SheetServer knows only "test-key", so this send fails and the item is marked failed with
        // the relink message.
        Store.setKey(c, "unlinked-key")
        val id = receive(c, "Rs 800 received from Hamid. TID 80000001")
        runWork(c, id)
        Store.setKey(c, "test-key")
        // Reuses the notification's tap intent to open the main screen, where the failed item
        // shows a retry button.
        val open = shadowOf(notification(c, id).contentIntent).savedIntent
        val screen = Robolectric.buildActivity(MainActivity::class.java, open).setup().get().window.decorView
        screen.find("Rs 800 · Hamid · JazzCash\nfailed – This phone is not linked any more. Link again.")
        screen.find("Try again").performClick()
        assertEquals("waiting", state(c, id))
        runWork(c, id)
        assertEquals("sent", state(c, id))
    }

    @Test fun crashIsSavedAndShown() {
        val before = System.getSecurityManager()
        // The crash handler ends the process, but checkExit throws instead so the JVM keeps
        // running. checkPermission is emptied so the old manager can be put back in finally.
        System.setSecurityManager(object : SecurityManager() {   // the handler's exitProcess must not end the JVM
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // join waits for both the thread and its uncaught-exception handler, so the report is
            // stored before it is read.
            Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        } finally {
            System.setSecurityManager(before)
        }
        // The handler keeps the report under "last" in its own preferences file, apart from
        // Store's.
        val report = c.getSharedPreferences("payalert_crash", 0).getString("last", "")!!
        assertTrue(report.contains("IllegalStateException: boom"))
        val started = shadowOf(c).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, started.component!!.className)
        val screen = Robolectric.buildActivity(CrashActivity::class.java, started).setup().get()
        screen.window.decorView.find(report)
        // Sharing opens a chooser that wraps a send intent whose text is the full report.
        screen.window.decorView.find("Share error").performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(report, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT))
    }
}
