/*
 * Checks SmsFilter's reading of message text and Intake.capture's guards by direct calls, without
 * broadcasts. Because Intake's clock follows the main looper, idle can move time forward and let a
 * repeated payment count again.
 */
package com.ixnerio.novasoft_pay_alert

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules that capture rests on: SmsFilter's reading of a message and Intake's guards. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.ixnerio.novasoft_pay_alert.Intake"])   // its clock is the looper's
class RulesTest {
    /**
     * An OTP or verification code rules a message out even when it names an amount and "received";
     * the Urdu message is rejected the same way.
     */
    @Test fun otpAndVerificationMessagesAreNeverPayments() {
        assertEquals(listOf(true, false, false, false), listOf(
            "Rs 500 received from Ali",
            "Rs 500 received. Your OTP is 1234",
            "Rs 500 received. Verification code 1234",
            "آپ کا او ٹی پی 1234 ہے۔ 500 روپے موصول",
        ).map { SmsFilter.isPayment("8558", it) })
    }

    @Test fun onlyShortCodesAndKnownWalletOrBankNamesAreTrusted() {
        // Short numeric codes and known sender names pass. A full phone number, a two-digit code,
        // a person's name and a blank do not.
        assertEquals(listOf(true, true, true, false, false, false, false),
            listOf("8558", "JazzCash", "HBL-Alert", "+923001234567", "12", "Ali Raza", " ")
                .map { SmsFilter.trustedSender(it) })
    }

    @Test fun urduMessagesAreReadInEnglishTerms() {
        val text = "آپ کو احمد سے ۱۵۰۰ روپے موصول ہوئے۔ ٹی آئی ڈی: AB123456"
        // The expected text shows the rewrite. Urdu digits become 1500, the currency and received
        // words become "Rs received", and the TID words become "TID", so the English rules then
        // apply.
        assertEquals("آپ کو احمد سے 1500 Rs received ہوئے. TID : AB123456", SmsFilter.urduNorm(text))
        assertEquals(true, SmsFilter.isPayment("8558", text))
        assertEquals(SmsFilter.Info(1500.0, "", "JazzCash", "AB123456"), SmsFilter.parse(text, "8558"))
    }

    @Test fun parseTakesAmountNameTidAndViaButNotTheBalance() {
        assertEquals(SmsFilter.Info(1000.0, "Ali Raza", "Meezan Bank", "TX998877"), SmsFilter.parse(
            "PKR 1,000 received from ALI RAZA into your Meezan account, TID: TX998877. Avail bal Rs 25,000", "9779"))
        assertEquals(SmsFilter.Info(250.5, "", "Easypaisa", ""),
            SmsFilter.parse("Rs. 250.50 received from Easypaisa.", "3737"))
        // With no known name in the text, via falls back to the sender, here "12345".
        assertEquals(SmsFilter.Info(75.0, "", "12345", ""), SmsFilter.parse("Credit of Rs 75", "12345"))
    }

    @Test fun intakeTakesOneItemPerReceiptAndOnlyWhenOnAndLinked() {
        val c = setUp()
        val capture = { text: String, src: String -> Intake.capture(c, "8558", text, src) }
        // In order: the first message is taken. The same TID in another case from a notification
        // is dropped. The same TID again is dropped. A new amount with no TID is taken. The same
        // amount with no TID from a notification is dropped.
        assertEquals(listOf(true, false, false, true, false), listOf(
            capture("Rs 300 received. TID ab120001", "sms"),
            capture("Payment received Rs 300, trx id AB120001", "notif"),   // same TID, any case
            capture("Rs 300 received. TID AB120001", "sms"),
            capture("Rs 310 received from Nadia", "sms"),
            capture("Rs 310 received from Nadia Khan", "notif"),            // no TID: same amount
        ))
        // After four minutes of looper time, the same amount without a TID is taken again.
        idle(minutes = 4)
        assertEquals(true, capture("Rs 310 received from Nadia", "sms"))
        Store.setMode(c, "off")
        // Mode off, or an empty key, blocks capture even for a new TID.
        assertEquals(false, capture("Rs 320 received. TID AB120002", "sms"))
        Store.setMode(c, "auto")
        Store.setKey(c, "")
        assertEquals(false, capture("Rs 330 received. TID AB120003", "sms"))
    }
}
