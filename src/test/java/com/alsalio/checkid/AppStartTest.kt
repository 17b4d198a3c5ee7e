package com.alsalio.checkid

import android.widget.TextView
import com.alsalio.checkid.ui.LaunchActivity
import com.alsalio.checkid.ui.identityCheck.IdentityCheckActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun homeButtonOpensTheScanInstructions() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        launch.findViewById<TextView>(R.id.loginIdentityCheckButton).performClick()
        val next = shadowOf(launch).nextStartedActivity
        assertEquals(IdentityCheckActivity::class.java.name, next.component!!.className)
        val check = Robolectric.buildActivity(IdentityCheckActivity::class.java, next).setup().get()
        assertEquals(check.getString(R.string.idCheckTitleLabel), check.findViewById<TextView>(R.id.title).text.toString())
    }
}
