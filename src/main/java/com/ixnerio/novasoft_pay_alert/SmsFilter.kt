/*
 * Decides whether an SMS reports incoming money, then extracts the amount, payer name, source and
 * reference. isPayment and parse both collapse whitespace and run the body through urduNorm, so
 * Urdu wording reaches the same English regexes. isPayment checks the sender's shape, rejects any
 * BLOCK match, and then requires an INCOMING keyword. parse removes balance figures, tries amount
 * patterns from most to least specific, and lets source pick a label.
 */
package com.ixnerio.novasoft_pay_alert

import java.util.Locale

object SmsFilter {
    private val IC = setOf(RegexOption.IGNORE_CASE)
    /**
     * This is checked before INCOMING in isPayment, so a message containing both "received" and
     * "OTP" is rejected.
     */
    private val BLOCK = Regex("""\b(otp|one[\s-]*time|pin\b|mpin|m-pin|password|passcode|verification|verify|security code|login code|code is|do not share|kisi ko na batain|share na karein)\b""", IC)
    private val INCOMING = Regex("""\b(received|recieved|credited|deposited|credit of|money received|payment received|you have received|mosool|wusool)\b""", IC)

    /**
     * Replacements run in list order. Each is padded with spaces so English word boundaries still
     * match, and urduNorm collapses the extra spaces afterward.
     */
    private val URDU = listOf(
        Regex("""(او\s*ٹی\s*پی|ون\s*ٹائم)""") to " OTP ",
        Regex("""(پاس\s*ورڈ)""") to " password ",
        Regex("""(ایم\s*پن|پن\s*کوڈ)""") to " PIN ",
        Regex("""(تصدیقی\s*کوڈ|خفیہ\s*کوڈ)""") to " code is ",
        Regex("""(کسی\s*کو\s*نہ\s*بتائیں|شیئر\s*نہ\s*کریں)""") to " do not share ",
        Regex("""(ٹرانزیکشن\s*آئی\s*ڈی|ٹی\s*آئی\s*ڈی|ٹرانزیکشن\s*نمبر|ٹرانزیکشن\s*آئیڈی)""") to " TID ",
        Regex("""(بیلنس|باقی\s*رقم|دستیاب\s*رقم)""") to " balance ",
        Regex("""(روپے|روپیہ|روپئے|روپیے|روپ)""") to " Rs ",
        Regex("""(موصول|وصول)""") to " received ",
        Regex("""(جمع\s*(ہو|ہوئے|ہوگئے|کر\s*دی|کردیے|کیے))""") to " credited ",
        Regex("""(بھیجے|بھیج\s*دیے|منتقل\s*کیے|ادا\s*کیے|ادائیگی\s*کی|کٹوتی)""") to " sent to ",
        Regex("""(جیز\s*کیش|جاز\s*کیش)""") to " JazzCash ",
        Regex("""(ایزی\s*پیس[ہے])""") to " Easypaisa ",
        Regex("""بینک""") to " bank ",
    )

    // Maps Arabic/Urdu digits and separators to ASCII and Urdu keywords to their English equivalents
    fun urduNorm(text: String): String {
        // Text with no character in U+0600–U+06FF is returned unchanged.
        if (text.none { it.code in 0x600..0x6ff }) return text
        val digits = text.map { ch ->
            val c = ch.code
            when {
                // Both Arabic-Indic digit ranges shift to ASCII by offset; for example, U+06F5
                // minus U+06F0 plus '0' gives '5'.
                c in 0x06F0..0x06F9 -> (c - 0x06F0 + '0'.code).toChar()
                c in 0x0660..0x0669 -> (c - 0x0660 + '0'.code).toChar()
                c == 0x066B -> '.'
                c == 0x066C -> ','
                c == 0x06D4 -> '.'
                else -> ch
            }
        }.joinToString("")
        var s = digits.replace("۔", ". ")
        for ((re, rep) in URDU) s = re.replace(s, rep)
        return s.replace(Regex("\\s+"), " ").trim()
    }

    fun trustedSender(from: String): Boolean {
        val f = from.trim()
        if (f.isEmpty()) return false
        val digits = f.filter { it.isDigit() }
        // Punctuation and spaces are removed before the substring check, so "Jazz-Cash" becomes
        // "JazzCash" and matches.
        if (f.any { it.isLetter() }) {
            val compact = f.replace(Regex("[\\s\\-_.]"), "")
            return SENDER_NAMES.containsMatchIn(compact)
        }
        // A sender with no letters passes only with 3 to 6 digits: "8558" passes, while
        // "+923001234567", with 12 digits, does not.
        return digits.length in 3..6
    }

    fun isPayment(from: String, body: String): Boolean {
        val text = urduNorm(body.replace(Regex("\\s+"), " ").trim())
        if (text.isEmpty()) return false
        if (!trustedSender(from)) return false
        if (BLOCK.containsMatchIn(text)) return false
        return INCOMING.containsMatchIn(text)
    }

    data class Info(val amount: Double, val name: String, val via: String, val tid: String)

    fun parse(body: String, from: String): Info {
        val text = urduNorm(body.replace(Regex("\\s+"), " ").trim())
        // strip balance figures so they are not taken as the amount
        val cleaned = text.replace(
            Regex("(avail(able)?\\.?\\s*)?(bal(ance)?|bal\\.)\\s*(is|:)?\\s*(rs\\.?|pkr)?\\s*[\\d,]+(\\.\\d+)?", IC), ""
        )
        /**
         * Patterns run from keyword-anchored to bare currency figures, and the first positive
         * value wins; amount stays 0.0 if none matches. After balance stripping, "Rs 500 received.
         * Bal: Rs 1,200" yields 500.
         */
        var amount = 0.0
        for (p in listOf(
            Regex("""(?:received|recieved|credited|deposited|credit of|mosool|wusool)[^.]{0,40}?(?:rs|pkr)\.?\s*([\d,]+(?:\.\d{1,2})?)""", IC),
            Regex("""(?:rs|pkr)\.?\s*([\d,]+(?:\.\d{1,2})?)[^.]{0,40}?(?:received|recieved|credited|deposited)""", IC),
            Regex("""([\d,]+(?:\.\d{1,2})?)\s*(?:rs|pkr)\b[^.]{0,40}?(?:received|credited)""", IC),
            Regex("""(?:rs|pkr)\.?\s*([\d,]+(?:\.\d{1,2})?)""", IC),
            Regex("""([\d,]+(?:\.\d{1,2})?)\s*(?:rs|pkr)\b""", IC),
        )) {
            // Commas are dropped before parsing, so "1,250.50" becomes 1250.5. A zero or
            // unparseable capture moves on to the next pattern.
            val v = p.find(cleaned)?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull() ?: 0.0
            if (v > 0) { amount = v; break }
        }
        /**
         * Lazily takes letters after "from" up to a bracket, digit, punctuation or a word such as
         * on, via or tid; "from ALI KHAN on" gives "ALI KHAN", which is then title-cased to "Ali
         * Khan".
         */
        var name = Regex("""\bfrom\s+([A-Za-z][A-Za-z .'\-]{1,40}?)(?=\s*(?:\(|\d|,|\.|-|\bon\b|\bat\b|\bvia\b|\binto\b|\bin\b|\btid\b|\btrx|\bref|$))""", IC)
            .find(cleaned)?.groupValues?.get(1)?.trim().orEmpty()
        val ignore = setOf("jazzcash", "easypaisa", "bank", "account", "your", "wallet", "raast")
        /**
         * A name is cleared only when it equals one of these words as a whole, so "Easypaisa
         * Wallet" survives.
         */
        if (name.lowercase() in ignore) name = ""
        name = name.lowercase().split(" ").filter { it.isNotBlank() }
            .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
        /**
         * Takes the first run of 6 to 40 alphanumerics after a TID, TRX ID, TXN ID, transaction or
         * reference label.
         */
        val tid = Regex("""\b(?:tid|trx\.?\s*id|trxid|txn\.?\s*id|txnid|transaction\s*(?:id|no\.?|#)|ref(?:erence)?\.?\s*(?:no\.?|#|id)?)\s*[:#.\-]?\s*([A-Za-z0-9]{6,40})\b""", IC)
            .find(cleaned)?.groupValues?.get(1).orEmpty()
        return Info(amount, name, source(cleaned, from), tid)
    }

    private val SENDER_NAMES = Regex(
        "(jazzcash|easypaisa|telenor|mobilink|hbl|habib|ubl|mcb|meezan|abl|allied|alfalah|askari|faysal|bahl|" +
            "bankalhabib|alhabib|jsbl|jsbank|nbp|bop|scb|standardchartered|soneri|summit|hmb|habibmetro|silk|samba|" +
            "bankislami|dib|dubaiislamic|alalbaraka|albaraka|mcbislamic|sadapay|nayapay|raast|upaisa|zindigi|keenu|1link|onelink)",
        RegexOption.IGNORE_CASE
    )

    private fun source(text: String, from: String): String {
        // Joining and lowercasing the sender and text lets the lowercase rules match either one,
        // so a short-code sender can decide the source.
        val hay = "$from $text".lowercase()
        val rules = listOf(
            "JazzCash" to Regex("jazz\\s*cash|\\b8558\\b"),
            "Easypaisa" to Regex("easy\\s*paisa|\\b3737\\b|\\b8627\\b|\\btmic"),
            "SadaPay" to Regex("sadapay"),
            "NayaPay" to Regex("nayapay"),
            "Meezan Bank" to Regex("meezan"),
            "HBL" to Regex("\\bhbl\\b|habib bank"),
            "UBL" to Regex("\\bubl\\b|united bank"),
            "MCB" to Regex("\\bmcb\\b"),
            "Allied Bank" to Regex("allied|\\babl\\b"),
            "Bank Alfalah" to Regex("alfalah"),
            "Askari Bank" to Regex("askari"),
            "Faysal Bank" to Regex("faysal"),
            "Bank Al Habib" to Regex("al\\s*habib"),
            "Raast" to Regex("\\braast\\b"),
        )
        // The first matching rule wins, so a text naming both JazzCash and a bank gets "JazzCash".
        for ((name, re) in rules) if (re.containsMatchIn(hay)) return name
        // An unmatched sender is returned cut to 30 characters; "Other" is returned only when the
        // sender is blank.
        if (from.isNotBlank()) return from.take(30)
        return "Other"
    }
}
