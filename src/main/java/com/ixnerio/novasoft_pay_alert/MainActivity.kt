/*
 * Builds the whole screen in code and wires it to Store and Sender. The setup part writes the link
 * key and mode. The form turns its fields and an optional receipt photo into a "manual" item that
 * is stored and then queued for sending. The payments list is redrawn from Store on each resume
 * and after each add or retry. The picked photo passes from onActivityResult to the Add payment
 * click through the photo field, which is cleared after each add. On API 23 and up, creation also
 * asks for the SMS permission, and on API 33 and up for notification posting too.
 */
package com.ixnerio.novasoft_pay_alert

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import java.io.File

/** Setup (link key, mode, permissions), adding a payment by hand, and the list of items. */
class MainActivity : Activity() {
    /**
     * Each pair is a stored value and its label. A button's position here sets its radio id as
     * index plus one, and Save maps the checked id back by subtracting one, so the order of this
     * list alone fixes the ids on both sides.
     */
    private val modes = listOf("auto" to "Automatic", "ask" to "Ask", "off" to "Off")
    private lateinit var access: TextView
    private lateinit var list: LinearLayout
    private lateinit var receipt: TextView
    /** Receipt photo copied into the app's files for the next manual entry; "" for none. */
    private var photo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts 16 dp to pixels: at density 2.0 this is 32 px, truncated by toInt.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        // Each helper appends to root as it is called, so the order of calls below is the order on
        // screen; field also returns its EditText so its text can be read later.
        fun title(s: String) = root.addView(TextView(this).apply { text = s; textSize = 18f })
        fun field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) =
            EditText(this).apply { this.hint = hint; inputType = type; root.addView(this) }
        fun button(label: String, click: () -> Unit) =
            root.addView(Button(this).apply { text = label; setOnClickListener { click() } })

        title("Setup")
        val key = field("Link key").apply { setText(Store.key(this@MainActivity)) }
        val mode = RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            // Index of the stored mode in modes, or -1 when Store holds a value that matches none
            // of them.
            val now = Store.mode(this@MainActivity).let { m -> modes.indexOfFirst { it.first == m } }
            modes.forEachIndexed { i, (_, label) ->
                addView(RadioButton(this@MainActivity).apply { id = i + 1; text = label })
            }
            // Stored "auto" gives index 0 and checks id 1. An unknown value checks id 3, the last
            // button, "Off", which matches Store treating any other value as off.
            check(if (now < 0) modes.size else now + 1)
        }
        root.addView(mode)
        button("Save setup") {
            // The key is trimmed, so " abc " is saved as "abc".
            Store.setKey(this, key.text.toString().trim())
            // A button is checked from creation and taps only move the check, so the checked id
            // minus one is a valid index into modes.
            Store.setMode(this, modes[mode.checkedRadioButtonId - 1].first)
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show()
        }
        // Filled in by onResume, not here, so it is current after returning from the system's
        // notification-access screen.
        access = TextView(this).also { root.addView(it) }
        button("Open notification access") {
            startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }

        title("Add a payment by hand")
        val amount = field("Amount", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val name = field("Name")
        val via = field("Via")
        val tid = field("TID")
        val note = field("Note")
        receipt = TextView(this).also { root.addView(it) }
        button("Attach receipt photo") {
            // Request code 1 is the one onActivityResult accepts.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1)
        }
        button("Add payment") {
            // Commas are dropped first, so "2,500" becomes 2500.0. Any text that is still not a
            // number, including an empty field, shows a toast and stores nothing.
            val amt = amount.text.toString().replace(",", "").toDoubleOrNull()
            if (amt == null) {
                Toast.makeText(this, "Enter the amount", Toast.LENGTH_SHORT).show()
                return@button
            }
            // New items start in state "waiting", which the list shows until the queued send
            // changes it.
            val item = JSONObject()
                .put("id", Store.newId())
                .put("kind", "manual")
                .put("state", "waiting")
                .put("created", System.currentTimeMillis())
                .put("amount", amt)
                .put("name", name.text.toString().trim())
                .put("via", via.text.toString().trim())
                .put("tid", tid.text.toString().trim())
                .put("note", note.text.toString().trim())
            // Without a picked photo, the "attach" key is left out entirely.
            if (photo.isNotEmpty()) item.put("attach", photo)
            Store.add(this, item)
            // Queued only after Store.add, so the send can find the item by its id.
            Sender.enqueue(this, item.getString("id"), 0)
            listOf(amount, name, via, tid, note).forEach { it.setText("") }
            // Cleared so the next payment does not reuse this receipt.
            photo = ""
            receipt.text = ""
            refresh()
        }

        title("Payments")
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)
        setContentView(ScrollView(this).apply { addView(root) })

        // Runtime permission requests exist only from API 23, and notification posting needs a
        // permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val ask = mutableListOf(Manifest.permission.RECEIVE_SMS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ask += Manifest.permission.POST_NOTIFICATIONS
            requestPermissions(ask.toTypedArray(), 2)
        }
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume, because access is granted or revoked outside the app.
        access.text = "Notification access: " + if (NotifListener.enabled(this)) "on" else "off"
        refresh()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick or another request code returns early and leaves any earlier attachment
        // in place.
        if (requestCode != 1 || resultCode != RESULT_OK || uri == null) return
        // The file name comes from the current time and ends in .jpg whatever type was picked.
        val f = File(filesDir, "receipt_${System.currentTimeMillis()}.jpg")
        // Copies the picked content into the app's own files; the item stores this path when it is
        // added.
        contentResolver.openInputStream(uri)?.use { i -> f.outputStream().use { i.copyTo(it) } }
        photo = f.path
        receipt.text = "Receipt photo attached"
    }

    private fun refresh() {
        // The list is rebuilt from scratch each time rather than patched.
        list.removeAllViews()
        for (item in Store.all(this)) {
            val id = item.optString("id")
            // Blank parts are dropped before joining, so an item with no via shows only the amount
            // and name, joined by a middle dot.
            val line = listOf("Rs " + Notifier.money(item.optDouble("amount", 0.0)),
                item.optString("name"), item.optString("via")).filter { it.isNotBlank() }
            list.addView(TextView(this).apply {
                // The second line is the state, followed by " – " and the result only when one is
                // stored, as in "failed – This phone is not linked any more. Link again."
                text = line.joinToString(" · ") + "\n" + item.optString("state") +
                    item.optString("result").let { if (it.isEmpty()) "" else " – $it" }
            })
            // Only failed items get a retry button. Tapping it resets the item to "waiting", drops
            // its old result, queues it again and redraws the list.
            if (item.optString("state") == "failed") list.addView(Button(this).apply {
                text = "Try again"
                setOnClickListener {
                    Store.update(this@MainActivity, id) { it.put("state", "waiting").remove("result") }
                    Sender.enqueue(this@MainActivity, id, 0)
                    refresh()
                }
            })
        }
    }
}
