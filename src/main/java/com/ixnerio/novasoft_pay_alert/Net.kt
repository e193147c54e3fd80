/*
 * Sends form-encoded key/value pairs to the configured HTTPS endpoint and returns the JSON reply,
 * following redirects manually. An unset address, a final status outside 2xx or a body that is not
 * JSON is reported as an IOException.
 */
package com.ixnerio.novasoft_pay_alert

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object Net {
    /** Posts one entry to the Apps Script Web App. Returns parsed JSON reply. */
    @Throws(IOException::class)
    fun post(params: Map<String, String>): JSONObject {
        if (AppConfig.SERVER_URL.contains("YOUR_DEPLOYMENT_ID") ||
            !AppConfig.SERVER_URL.startsWith("https://")) {
            throw IOException("Server address is not set in AppConfig.kt")
        }
        val body = params.entries.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
        }
        // Follow up to 5 redirects by hand; only the first request is a POST
        // with the body, every redirect target is fetched with GET.
        var url = URL(AppConfig.SERVER_URL)
        var method = "POST"
        var conn: HttpURLConnection
        var code: Int
        var hops = 0
        while (true) {
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                doOutput = (method == "POST")
                connectTimeout = 20000
                readTimeout = 30000
                instanceFollowRedirects = false
                if (method == "POST") {
                    setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8")
                }
            }
            if (method == "POST") {
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            code = conn.responseCode
            // hops counts requests already made, so at most six go out: one POST and five
            // redirects. If the sixth response is still a 3xx, the loop stops and that code fails
            // as a server error below.
            if (hops++ >= 5) break
            if (code !in 300..399) break
            // A redirect without a Location header stops the loop, and its 3xx code is then
            // reported as a server error.
            val loc = conn.getHeaderField("Location") ?: break
            url = URL(conn.url, loc) // resolve relative Location, if any
            conn.disconnect()
            method = "GET"
        }
        // The final connection is closed before throwing, so it is not left open.
        if (code !in 200..299) {
            conn.disconnect()
            throw IOException("Server error $code")
        }
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        conn.disconnect()
        // A body that is not a JSON object, for example HTML, is turned into an IOException
        // carrying setup advice.
        return try {
            JSONObject(text)
        } catch (_: Exception) {
            throw IOException("The server did not answer correctly. " +
                "Check the Web App is deployed for 'Anyone'.")
        }
    }
}
