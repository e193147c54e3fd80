package com.ixnerio.novasoft_pay_alert

/**
 * Fixed settings. Paste your Apps Script Web App address between the quotes, or set the JVM
 * system property "payalert.server", which is used instead when set.
 * Everything else is set up from inside the app.
 */
object AppConfig {
    val SERVER_URL: String get() = System.getProperty("payalert.server") ?:
        "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec"

    /** Seconds to Undo after a payment is detected (Automatic mode). */
    const val UNDO_SECONDS = 15L
}
