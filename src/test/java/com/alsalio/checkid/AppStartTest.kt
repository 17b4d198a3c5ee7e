package com.alsalio.checkid

import android.content.Intent
import android.net.Uri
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
        val link = Uri.parse("http://127.0.0.1/check?token=" + server.createCheck(listOf("sms"), lifetimeSeconds = 8))
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        waitFor("the check to open") { shadowOf(launch).peekNextStartedActivity() != null }
        val controller = next(launch, IdentityCheckActivity::class.java)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        while (System.currentTimeMillis() / 1000 <= controller.get().maxSessionTime) Thread.sleep(100)
        controller.pause().resume()
        assertEquals(launch.getString(R.string.timerExpiredTitle), ShadowToast.getTextOfLatestToast())
        assertEquals(LaunchActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
    }
}
