/*
 * Runs the camera QR scanning screen: it asks for camera permission, shows the scanner once
 * permission is held, and receives decoded text from ScanView through the ScanCallback interface.
 * Each accepted result must carry a non-blank "token" query parameter. The token is then checked
 * through APIController, and the flow goes either to the host activity's privacy step or to the
 * error screen. lastScanTime is shared between successive callbacks to throttle them. The callback
 * is registered in onActivityCreated, the scanner is shown on each resume while permission is
 * held, and it is hidden on pause.
 */
package com.alsalio.checkid.ui.identityCheck

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.getSystemService
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import com.google.android.material.button.MaterialButton
import com.alsalio.checkid.GlobalConstants
import com.alsalio.checkid.R
import com.alsalio.checkid.models.ApiNextChallenge
import com.alsalio.checkid.tools.APIController
import com.alsalio.checkid.views.QrOverlayView
import com.alsalio.checkid.views.ScanView
import com.alsalio.lib.core.utils.hasPermissions
import com.alsalio.lib.core.utils.requestPermissionsIsPossible
import com.alsalio.lib.core.utils.startAppSettingsConfig
import java.util.Date

class ScanFragment : Fragment(), ScanView.ScanCallback {

    //region Lifecycle
    private var lastScanTime: Long = 0

    /**
     * Results that arrive within SCAN_INTERVAL ms of the last accepted one are ignored. For
     * example, after a result accepted at t=10000, a result at 11500 gives 1500, which is not
     * above 2000, so it is dropped, while one at 12001 is handled. Because lastScanTime starts at
     * 0, the first result always passes.
     */
    override fun scanResult(result: String) {

        val now = Date().time

        if (now - lastScanTime > SCAN_INTERVAL) {
            requireContext().vibrateDevice()
            // The timestamp is updated before parsing, so an invalid code also starts the quiet
            // period and cannot flood the error screen.
            lastScanTime = now

            val token: String = try {
                // A parse exception or a missing parameter both become "", which the blank check
                // then treats as invalid; text containing "?token=abc" yields "abc".
                Uri.parse(result).getQueryParameter("token") ?: ""
            } catch (exception: Exception) {
                ""
            }

            if (token.isBlank()) {
                val errorMessage = getString(R.string.invalidQrcode)
                goToError(errorMessage)
            } else {
                // launchWhenStarted suspends the check while the fragment is below STARTED, and
                // lifecycleScope cancels it when the fragment is destroyed.
                lifecycleScope.launchWhenStarted {
                    checkToken(token)
                }
            }
        }
    }

    /**
     * Vibrates for 100 ms, using VibrationEffect on API 26 and above and the deprecated duration
     * overload below that; if there is no Vibrator service, nothing happens.
     */
    private fun Context.vibrateDevice() {
        getSystemService<Vibrator>()?.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrate(100)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_scan, container, false)

    /**
     * This wires the permission button to re-request the camera permission and asks for it
     * immediately if it is missing; the answer arrives in onRequestPermissionsResult.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ScanView>(R.id.scanView).setScanCallback(this)
        requireView().findViewById<MaterialButton>(R.id.permissionButton).setOnClickListener {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), GlobalConstants.CAMERA_PERMISSION)
        }

        if (!requireContext().hasPermissions(arrayOf(Manifest.permission.CAMERA))) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), GlobalConstants.CAMERA_PERMISSION)
        }
    }

    /**
     * Without the camera permission, the permission button and text stay visible, so the scanner
     * appears on the first resume after permission is granted.
     */
    override fun onResume() {
        super.onResume()
        if (requireContext().hasPermissions(arrayOf(Manifest.permission.CAMERA))) {
            showScanView()
        }
    }

    /**
     * The scan view is hidden while paused, and onResume shows it again if permission is still
     * held.
     */
    override fun onPause() {
        super.onPause()
        requireView().findViewById<ScanView>(R.id.scanView).isGone = true
    }

    /**
     * Only a denial of the first requested permission is handled here; a grant is picked up by
     * onResume. When requestPermissionsIsPossible reports false, a non-cancelable dialog offers
     * only a button that opens the app settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == GlobalConstants.CAMERA_PERMISSION &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_DENIED
        ) {

            if (!requireActivity().requestPermissionsIsPossible(arrayOf(Manifest.permission.CAMERA))) {
                AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                    .setTitle(R.string.androidPermissionTitle)
                    .setMessage(R.string.needCameraPermissionForDocumentLabel)
                    .setPositiveButton(R.string.authorizeButton) { _, _ ->
                        requireContext().startAppSettingsConfig()
                    }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    /**
     * Swaps the permission prompt for the scanner and its overlay.
     */
    private fun showScanView() {
        requireView().findViewById<ScanView>(R.id.scanView).isVisible = true
        requireView().findViewById<QrOverlayView>(R.id.qrOverlayView).isVisible = true
        requireView().findViewById<MaterialButton>(R.id.permissionButton).isGone = true
        requireView().findViewById<TextView>(R.id.permissionText).isGone = true
    }
    //endregion

    //region Check Token
    private suspend fun checkToken(token: String) {
        // The loader is shown and stopScan is called before the request goes out.
        requireView().findViewById<RelativeLayout>(R.id.loader).isVisible = true
        requireView().findViewById<ScanView>(R.id.scanView).stopScan()
        // On success, the ApiNextChallenge and the same token go to goToPrivacy, which relies on
        // the host activity being IdentityCheckActivity; on failure, the error string is shown on
        // the error screen. Both paths clear the loader first.
        APIController(requireContext(), token).checkTokenRequest(
            { nextChallenge: ApiNextChallenge ->

                finishLoading()
                (activity as IdentityCheckActivity).goToPrivacy(token, nextChallenge)
            },
            { error: String ->
                finishLoading()
                goToError(error)
            }
        )
    }

    /**
     * Uses the nullable view, so it does nothing if the view was destroyed before the API
     * answered.
     */
    private fun finishLoading() {
        view?.findViewById<QrOverlayView>(R.id.qrOverlayView)?.isGone = true
        view?.findViewById<RelativeLayout>(R.id.loader)?.isGone = true
    }
    //endregion

    private fun goToError(errorMessage: String) {
        // A late API answer may find the view gone; nothing is shown then.
        Navigation.findNavController(view?.findViewById<ScanView>(R.id.scanView) ?: return)
            .navigate(ScanFragmentDirections.scanFragmentToErrorFragment(errorMessage))
    }

    companion object {
        /**
         * In milliseconds, matching the Date().time difference it is compared with.
         */
        private const val SCAN_INTERVAL = 2000
    }
}
