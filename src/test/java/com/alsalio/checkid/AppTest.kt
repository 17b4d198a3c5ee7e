package com.alsalio.checkid

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.alsalio.checkid.models.ApiNextChallenge
import com.alsalio.checkid.ui.identityCheck.IdentityCheckActivity
import com.alsalio.checkid.server.CheckIdServer
import java.net.URL
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Base of the app tests: the stand-in server on the port of BuildConfig.API_ENDPOINT, and waits. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: CheckIdServer
    lateinit var token: String
    lateinit var check: ActivityController<IdentityCheckActivity>

    @Before
    fun startServer() {
        server = CheckIdServer(URL(BuildConfig.API_ENDPOINT).port).also { it.start() }
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Runs the main looper, where the API callbacks land, until [done] holds. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A check created on the server, opened as LaunchActivity opens it after the token check. */
    fun openCheck(vararg steps: String, maxSessionTime: Long = System.currentTimeMillis() / 1000 + 900): IdentityCheckActivity {
        token = server.createCheck(steps.toList())
        val intent = Intent(RuntimeEnvironment.getApplication(), IdentityCheckActivity::class.java)
            .putExtra("token", token)
            .putExtra("nextChallenge", ApiNextChallenge(steps.first(), maxSessionTime))
        check = Robolectric.buildActivity(IdentityCheckActivity::class.java, intent).setup()
        return check.get()
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The activity that [activity] started last, built and resumed. */
    fun <T : Activity> next(activity: Activity, type: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(type, shadowOf(activity).nextStartedActivity).setup()
}
