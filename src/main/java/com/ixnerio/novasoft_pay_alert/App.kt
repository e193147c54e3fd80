/*
 * Sets up a process-wide uncaught exception handler that formats a crash report, stores it in
 * private preferences, opens CrashActivity with it and kills the process. If any of that throws,
 * the handler installed before gets the error. Processes whose name ends in ":crash" skip this
 * setup.
 */
package com.ixnerio.novasoft_pay_alert

import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Process
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.system.exitProcess

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Run in the main process only, never in the :crash process.
        val process =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) getProcessName() else ""
        if (process.endsWith(":crash")) return
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                val sw = StringWriter()
                error.printStackTrace(PrintWriter(sw))
                val report = buildString {
                    append("Acme Pay Alert crash\n")
                    append("Android ")
                    append(Build.VERSION.RELEASE)
                    append(" (SDK ")
                    append(Build.VERSION.SDK_INT)
                    append("), ")
                    append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                    append("\nThread: ").append(thread.name)
                    append("\n\n")
                    // The trace is capped at 6000 characters, which bounds both the stored string
                    // and the Intent extra.
                    append(sw.toString().take(6000))
                }
                // Remember the last crash and show our own screen instead of
                // the system "has stopped" dialog.
                getSharedPreferences("payalert_crash", MODE_PRIVATE)
                    .edit().putString("last", report).commit()
                startActivity(
                    Intent(this, CrashActivity::class.java)
                        .putExtra("trace", report)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                )
                // The synchronous commit() earlier means the report is already written when the
                // process is killed here.
                Process.killProcess(Process.myPid())
                exitProcess(10)
            } catch (_: Throwable) {
                default?.uncaughtException(thread, error)
            }
        }
    }
}
