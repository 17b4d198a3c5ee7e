/*
 * Checks the ways into a check. The home button opens the scan instructions; a session past its
 * deadline sends the user home with a toast; after recreation the screen keeps both its step and
 * that deadline.
 */
package com.alsalio.checkid

import android.widget.TextView
import com.alsalio.checkid.ui.LaunchActivity
import com.alsalio.checkid.ui.identityCheck.IdentityCheckActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AppStartTest : AppTest() {

    @Test
    fun homeButtonOpensTheScanInstructions() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        launch.findViewById<TextView>(R.id.loginIdentityCheckButton).performClick()
        val check = next(launch, IdentityCheckActivity::class.java).get()
        assertEquals(check.getString(R.string.idCheckTitleLabel), check.text(R.id.title))
    }

    @Test
    fun sessionPastItsTimeReturnsHome() {
        // maxSessionTime is in epoch seconds, so one second ago is already past.
        val check = openCheck("sms", maxSessionTime = System.currentTimeMillis() / 1000 - 1)
        assertEquals(check.getString(R.string.timerExpiredTitle), ShadowToast.getTextOfLatestToast())
        assertEquals(LaunchActivity::class.java.name, shadowOf(check).nextStartedActivity.component!!.className)
    }

    @Test
    fun turnedScreenKeepsItsStepAndTheSessionDeadline() {
        openCheck("sms", maxSessionTime = System.currentTimeMillis() / 1000 - 1).click(R.id.bottomButton)
        // Takes the first start of LaunchActivity off Robolectric's queue, so the assertion after
        // recreate sees only the start made by the recreated activity.
        shadowOf(check.get()).nextStartedActivity
        val turned = check.recreate().get()
        assertEquals(turned.getString(R.string.inputPhoneNumberTitle), turned.text(R.id.title))
        assertEquals(LaunchActivity::class.java.name, shadowOf(turned).nextStartedActivity.component!!.className)
    }
}
