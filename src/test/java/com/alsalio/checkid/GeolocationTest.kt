/*
 * Drives the geolocation step of a check whose next challenge is geolocation, with the providers
 * set through Robolectric's LocationManager shadow. The first test checks that the first fix
 * reaches the server before the ID instructions appear. The second checks that refusing the
 * providers dialog sends no place and moves on. The third checks that a permission refused on a
 * mandatory check shows the refusal screen, with ways home and to the app settings, and that the
 * screen is left once the permission is granted.
 */
package com.alsalio.checkid

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.alsalio.checkid.models.ApiNextChallenge
import com.alsalio.checkid.ui.LaunchActivity
import com.alsalio.checkid.ui.identityCheck.IdentityCheckActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class GeolocationTest : AppTest() {
    private val app get() = getApplication()
    /**
     * A getter, so each use fetches the shadow of the current application's LocationManager.
     */
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java)!!)

    /** GPS on or all providers off, the check opened and "I understand" pressed: the localisation screen. */
    private fun localisation(gps: Boolean, vararg steps: String) = run {
        this.gps.setProviderEnabled(GPS_PROVIDER, gps)
        // The network provider is always off, so the gps flag alone decides whether any provider
        // is on.
        this.gps.setProviderEnabled(NETWORK_PROVIDER, false)
        token = server.createCheck(steps.toList())
        // The challenge is plain geolocation even when the server's steps start with
        // geolocation_mandatory.
        Robolectric.buildActivity(IdentityCheckActivity::class.java, Intent(app, IdentityCheckActivity::class.java)
            .putExtra("token", token).putExtra("nextChallenge", ApiNextChallenge("geolocation", System.currentTimeMillis() / 1000 + 900)))
            .setup().also { it.get().click(R.id.bottomButton) }
    }

    private fun IdentityCheckActivity.waitTitle(id: Int) = waitFor("title ${getString(id)}") { text(R.id.title) == getString(id) }

    @Test
    fun firstFixIsSentThenIdInstructions() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val activity = localisation(true, "geolocation", "id_document").get()
        // Starts the localisation, which then waits for a fix.
        activity.click(R.id.bottomButton)
        // A simulated fix; the server must record exactly these coordinates for the token.
        gps.simulateLocation(Location(GPS_PROVIDER).apply { latitude = 48.85; longitude = 2.35 })
        activity.waitTitle(R.string.idCheckProcessTitleLabel)
        assertEquals(Pair(48.85, 2.35), server.place(token))
    }

    @Test
    fun providersOffRefusedInDialogSendsNoPlaceAndMovesOn() {
        val activity = localisation(false, "geolocation", "id_document").get()
        // With every provider off a dialog appears, and its negative button is pressed to refuse
        // it.
        activity.click(R.id.bottomButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_NEGATIVE).performClick()
        activity.waitTitle(R.string.idCheckProcessTitleLabel)
        assertNull(server.place(token))
    }

    @Test
    fun deniedOnMandatoryCheckShowsRefusalThenHomeSettingsAndReturn() {
        val controller = localisation(true, "geolocation_mandatory", "id_document")
        val activity = controller.get()
        activity.click(R.id.bottomButton)
        val request = shadowOf(activity).lastRequestedPermission
        // The refusal goes straight to the activity, with the request code and permissions it
        // asked for.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        activity.waitTitle(R.string.geolocationDeniedTitleLabel)
        assertNull(server.place(token))

        activity.click(R.id.middleOutlinedButton)
        // nextStartedActivity takes this start off the queue, so the next assertion sees the
        // settings intent.
        assertEquals(LaunchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.click(R.id.bottomButton)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Returning from the settings resumes the activity, which now finds the permission and
        // shows the localisation screen again.
        controller.pause().resume()
        activity.waitTitle(R.string.geolocationTitleLabel)
    }
}
