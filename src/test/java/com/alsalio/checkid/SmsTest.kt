/*
 * Drives the phone-number and SMS-code screens of IdentityCheckActivity against the test server. A
 * check is opened with the steps the server will ask for, and the number is typed. The code then
 * arrives as an SMS Retriever broadcast of the server's outbox or is typed by hand. The tests also
 * cover where privacy leads for each first step, a refused code, and the resend wait and its
 * limit.
 */
package com.alsalio.checkid

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.alsalio.checkid.ui.FinishActivity
import com.alsalio.checkid.ui.LaunchActivity
import com.alsalio.checkid.ui.identityCheck.IdentityCheckActivity
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock

class SmsTest : AppTest() {
    /**
     * The number as the server's outbox keys it and as the code screen shows it, while sendNumber
     * types it without the country prefix.
     */
    private val phone = "+33 6 12 34 56 78"

    /** From the privacy screen to the code screen, through the phone screen. */
    private fun IdentityCheckActivity.sendNumber(number: String = "612345678") {
        // Clicks past privacy only when it is showing, so the helper also serves after a resend
        // has reopened the phone screen.
        if (text(R.id.title) == getString(R.string.privacyTitleLabel)) click(R.id.bottomButton)
        findViewById<EditText>(R.id.phoneNumberEdit).setText(number)
        click(R.id.bottomButton)
    }

    private fun IdentityCheckActivity.waitForTitle(title: Int) = waitFor(getString(title)) { text(R.id.title) == getString(title) }

    @Test
    fun privacyLeadsToTheStepTheServerAsksFor() {
        mapOf("sms" to R.string.inputPhoneNumberTitle, "geolocation" to R.string.geolocationTitleLabel,
            "id_document" to R.string.idCheckProcessTitleLabel).forEach { (step, title) ->
            val check = openCheck(step)
            check.click(R.id.bottomButton)
            assertEquals(check.getString(title), check.text(R.id.title))
        }
    }

    @Test
    fun numberIsCheckedThenTheCodeFromTheSmsFinishesTheCheck() {
        val check = openCheck("sms")
        check.click(R.id.bottomButton)
        val edit = check.findViewById<EditText>(R.id.phoneNumberEdit)
        // The phone-number hint as Play services return it prefills the empty field.
        shadowOf(check).callOnActivityResult(check.PHONENUMBER_REQUEST, Activity.RESULT_OK,
            Intent().putExtra(Credential.EXTRA_KEY, Credential.Builder("+33612345678").build()))
        check.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments[0].onResume()
        assertEquals("6 12 34 56 78", edit.text.toString())
        edit.setText("612")
        // A number too short to send leaves the button disabled.
        assertFalse(check.findViewById<Button>(R.id.bottomButton).isEnabled)
        // Long enough to enable the button, but rejected with the invalid-number error.
        check.sendNumber("000000")
        assertEquals(check.getString(R.string.androidInvalidPhoneNumber), edit.error)
        check.sendNumber()
        check.waitForTitle(R.string.smsCodeTitleLabel)
        assertEquals(check.getString(R.string.smsCodeExplanationLabel, phone), check.text(R.id.description))

        // The newest SMS the server sent to the number, handed to the app as a successful SMS
        // Retriever broadcast.
        val sms = server.outbox(phone).last()
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms))
        waitFor("the finish screen") { shadowOf(check).peekNextStartedActivity() != null }
        val finish = next(check, FinishActivity::class.java).get()
        finish.click(R.id.finishButton)
        val home = shadowOf(finish).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, home.component!!.className)
        // The finish button restarts the app from LaunchActivity in a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, home.flags)
    }

    @Test
    fun wrongCodeShowsTheServerMessageAndResendGoesBackUntilTheLimit() {
        // id_document follows sms, so a right code later leads to the document screen.
        val check = openCheck("sms", "id_document")
        check.sendNumber()
        check.waitForTitle(R.string.smsCodeTitleLabel)
        val code = check.findViewById<EditText>(R.id.userInputEdit)
        // Picks a code that differs from the one sent: 000000, unless that was the code, then
        // 111111.
        code.setText("000000".takeIf { server.outbox(phone).last() != "Your code: 000000" } ?: "111111")
        check.click(R.id.bottomButton)
        waitFor("the refusal") { code.error != null }
        assertEquals("The code is not valid", code.error)

        // In each round, resend stays disabled until 20 s pass, then it reopens the phone screen
        // and a new SMS goes out.
        repeat(2) {
            assertFalse(check.findViewById<Button>(R.id.middleOutlinedButton).isEnabled)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
            check.click(R.id.middleOutlinedButton)
            check.waitForTitle(R.string.inputPhoneNumberTitle)
            check.sendNumber()
            check.waitForTitle(R.string.smsCodeTitleLabel)
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        check.click(R.id.middleOutlinedButton)
        check.waitForTitle(R.string.inputPhoneNumberTitle)
        check.sendNumber()
        // The third resend hits the limit: a dialog appears, and its positive button returns to
        // the code screen with no new SMS.
        waitFor("the limit") { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        check.waitForTitle(R.string.smsCodeTitleLabel)
        // The first SMS plus the two resends.
        assertEquals(3, server.outbox(phone).size)
        // The code is the last six characters of the SMS.
        check.findViewById<EditText>(R.id.userInputEdit).setText(server.outbox(phone).last().takeLast(6))
        check.click(R.id.bottomButton)
        check.waitForTitle(R.string.idCheckProcessTitleLabel)
        assertTrue(check.text(R.id.description) == check.getString(R.string.sendDocumentExplanationLabel))
    }
}
