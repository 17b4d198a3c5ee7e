/*
 * Opens LaunchActivity from a view intent carrying a check link and follows what becomes of the
 * token. A known token leads to the privacy screen. A blank or unknown one keeps the user home
 * with a toast. An outdated app is held on an update screen whose button opens the store.
 */
package com.alsalio.checkid

import android.content.Intent
import android.net.Uri
import com.alsalio.checkid.ui.LaunchActivity
import com.alsalio.checkid.ui.identityCheck.IdentityCheckActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LinkTest : AppTest() {

    private fun openLink(link: String) =
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    @Test
    fun linkWithTokenOpensThePrivacyScreen() {
        val launch = openLink("http://127.0.0.1/check?token=" + server.createCheck(listOf("sms")))
        // The token is checked with the server before the next activity starts, so the test waits
        // for that start.
        waitFor("the check to open") { shadowOf(launch).peekNextStartedActivity() != null }
        val check = next(launch, IdentityCheckActivity::class.java).get()
        assertEquals(check.getString(R.string.privacyTitleLabel), check.text(R.id.title))
    }

    @Test
    fun blankOrRefusedTokenStaysHomeWithAMessage() {
        // %20 decodes to a single space, which counts as blank and is refused at once, before any
        // request.
        val blank = openLink("http://127.0.0.1/check?token=%20")
        assertEquals(blank.getString(R.string.invalidUrl), ShadowToast.getTextOfLatestToast())
        val refused = openLink("http://127.0.0.1/check?token=unknown")
        // The server's refusal arrives later, so the test waits for the toast to differ from the
        // blank-token message.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() != blank.getString(R.string.invalidUrl) }
        assertEquals("Unknown token", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(refused).nextStartedActivity)
    }

    @Test
    fun outdatedAppIsSentToTheUpdateScreenThatBackCannotLeave() {
        // The server now requires at least version 99.0, which the test expects the app to fall
        // short of.
        server.minAppVersion = "99.0"
        val launch = openLink("http://127.0.0.1/check?token=" + server.createCheck(listOf("sms")))
        waitFor("the check to open") { shadowOf(launch).peekNextStartedActivity() != null }
        val check = next(launch, IdentityCheckActivity::class.java).get()
        assertEquals(check.getString(R.string.updateAppTitle), check.text(R.id.title))
        // Back must leave the title unchanged.
        check.onBackPressed()
        assertEquals(check.getString(R.string.updateAppTitle), check.text(R.id.title))
        check.click(R.id.bottomButton)
        val store = shadowOf(check).nextStartedActivity
        assertEquals("market://details?id=com.alsalio.checkid", store.data.toString())
    }
}
