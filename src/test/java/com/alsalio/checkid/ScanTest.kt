/*
 * Drives the QR-code scan screen of IdentityCheckActivity with FakeCamera: a test puts a code
 * before the camera, opens the scanner and waits for the screen the scan leads to. The tests cover
 * a code holding an issued token, plain text followed by a refused token with retry, and a camera
 * permission denied for good.
 */
package com.alsalio.checkid

import android.Manifest.permission.CAMERA
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.alsalio.checkid.camera.FakeCamera
import com.alsalio.checkid.ui.identityCheck.IdentityCheckActivity
import com.alsalio.checkid.views.ScanView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ScanTest : AppTest() {

    /**
     * The cameras must exist before any activity opens one.
     */
    @Before
    fun camera() = FakeCamera.install()

    /** Puts before the camera a QR code of [text]. */
    private fun show(text: String) {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // Index it walks the matrix row by row, with x = it % 240 and y = it / 240, the order
        // Bitmap.createBitmap expects for its colour array.
        FakeCamera.picture = Bitmap.createBitmap(IntArray(240 * 240) { if (m[it % 240, it / 240]) Color.BLACK else Color.WHITE },
            240, 240, Bitmap.Config.ARGB_8888)
    }

    /** The check opened on the scan instructions, "Scan the code" pressed. */
    private fun scanner() = Robolectric.buildActivity(IdentityCheckActivity::class.java).setup().get()
        .also { it.click(R.id.bottomButton) }

    private fun IdentityCheckActivity.waitText(id: Int, text: String) =
        waitFor(text) { findViewById<TextView>(id)?.text?.toString() == text }

    @Test
    fun codeWithIssuedTokenOpensPrivacy() {
        // With the permission granted ahead, the scanner starts without asking.
        shadowOf(getApplication()).grantPermissions(CAMERA)
        // A token the test server issued for a check whose first step is sms.
        show("http://127.0.0.1/check?token=" + server.createCheck(listOf("sms")))
        val activity = scanner()
        activity.waitText(R.id.title, activity.getString(R.string.privacyTitleLabel))
    }

    @Test
    fun textCodeThenRefusedTokenShowErrorsAndRetryReturnsToScanner() {
        shadowOf(getApplication()).grantPermissions(CAMERA)
        show("hello")
        val activity = scanner()
        activity.waitText(R.id.title, activity.getString(R.string.errorTitleLabel))
        assertEquals(activity.getString(R.string.invalidQrcode), activity.text(R.id.description))

        show("http://127.0.0.1/check?token=unknown")
        // Retry shows the scanner again, which then reads the new picture.
        activity.click(R.id.bottomButton)
        assertTrue(activity.findViewById<ScanView>(R.id.scanView).isVisible)
        // the same ScanFragment takes a new scan 2 s after the last one
        activity.waitText(R.id.description, "Unknown token")
        assertEquals(activity.getString(R.string.errorTitleLabel), activity.text(R.id.title))
    }

    @Test
    fun permissionDeniedForGoodLeadsToAppSettings() {
        // With no grant, opening the scanner asks for CAMERA alone.
        val activity = scanner()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(CAMERA, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        // Runs what the dialog click posted before the started activity is read.
        shadowOf(getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
