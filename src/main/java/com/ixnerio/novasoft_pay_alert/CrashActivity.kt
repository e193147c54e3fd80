/*
 * Builds a crash screen in code, with no layout resources: a message, a share button and a
 * scrollable, selectable copy of the report passed in the "trace" extra. The share button sends
 * that same report as plain text through an ACTION_SEND chooser.
 */
package com.ixnerio.novasoft_pay_alert

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Shows the saved crash instead of the cryptic "app has stopped" dialog. */
class CrashActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the screen is started without the extra, it shows a placeholder instead of failing.
        val trace = intent.getStringExtra("trace") ?: "No details"
        // Converts 16dp to pixels; for example, at density 2.0 the padding is 32px.
        val pad = (16 * resources.displayMetrics.density).toInt()

        val title = TextView(this).apply {
            text = "Sorry, Acme Pay Alert stopped.\n" +
                "Please tap Share and send this to Acme " +
                "(WhatsApp 0000-0000000)."
            textSize = 17f
            setTextColor(0xFF000000.toInt())
            setPadding(pad, pad, pad, pad / 2)
        }
        val share = Button(this).apply {
            text = "Share error"
            setOnClickListener {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, trace)
                startActivity(Intent.createChooser(send, "Send error to Acme"))
            }
        }
        val detail = TextView(this).apply {
            text = trace
            textSize = 12f
            setTextColor(0xFF444444.toInt())
            setTextIsSelectable(true)
            setPadding(pad, pad / 2, pad, pad)
        }
        val scroll = ScrollView(this).apply { addView(detail) }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(title)
            addView(share, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { leftMargin = pad })
            // Zero height with weight 1 lets the scroll view take all the space left under the
            // title and button. Long traces then scroll instead of pushing the button off screen.
            addView(scroll, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(root)
    }
}
