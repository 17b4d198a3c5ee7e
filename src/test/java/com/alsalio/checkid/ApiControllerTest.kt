/*
 * Points APIController at a bare HTTP server on the port of BuildConfig.API_ENDPOINT. It checks
 * which message the token check's error callback gives for a blank body, for broken JSON, for an
 * error result and for no server at all.
 */
package com.alsalio.checkid

import android.os.Looper
import com.alsalio.checkid.tools.APIController
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** executeRequest's failures that no screen test meets; a plain server on the API's port. */
@RunWith(RobolectricTestRunner::class)
class ApiControllerTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun ask(): String? {
        var message: String? = null
        // Both callbacks store a message: "ok" on success, the error text otherwise.
        CoroutineScope(Dispatchers.IO).launch { APIController(context, "t").checkTokenRequest({ message = "ok" }, { message = it }) }
        // Idles the main looper, where the callbacks land, for up to about ten seconds (1000 × 10
        // ms); null means no answer came in that time.
        repeat(1000) { if (message == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        return message
    }

    @Test
    fun blankOrBadAnswersAndNoServerGiveAMessage() {
        var answer = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", URL(BuildConfig.API_ENDPOINT).port), 0)
        // Reads answer on each request, so one server serves every body in turn.
        server.createContext("/") {
            it.sendResponseHeaders(200, answer.length.toLong())
            it.responseBody.use { out -> out.write(answer.toByteArray()) }
        }
        server.start()
        try {
            mapOf(" " to R.string.connectionError, "{" to R.string.anErrorHasOccurred,
                """{"result":"error"}""" to R.string.anErrorHasOccurred).forEach { (body, message) ->
                answer = body
                // The body is the assertion message, so a failure names its case.
                assertEquals(body, context.getString(message), ask())
            }
        } finally {
            server.stop(0)
        }
        // The server is stopped by this point, so the connection itself fails.
        assertEquals(context.getString(R.string.connectionError), ask())
    }
}
