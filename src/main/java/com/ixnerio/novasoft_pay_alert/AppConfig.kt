package com.ixnerio.novasoft_pay_alert

/**
 * Fixed settings. Paste your Apps Script Web App address between the quotes.
 * Everything else is set up from inside the app.
 */
object AppConfig {
    const val SERVER_URL =
        "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec"

    /** Seconds to Undo after a payment is detected (Automatic mode). */
    const val UNDO_SECONDS = 15L
}
