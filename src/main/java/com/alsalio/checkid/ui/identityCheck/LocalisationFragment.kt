/*
 * The screen asks for one device location fix, or none if the user declines, and sends it to the
 * server to learn which identity check step comes next. Tapping continue checks that GPS or
 * network location is on, then checks the fine location permission, then asks each enabled
 * provider for a single update. The first fix to arrive cancels the remaining request and is sent.
 * Declining in the dialog or at the permission prompt sends null instead. The reply either
 * finishes the flow or opens the next screen, and errors open the error screen. Back presses do
 * nothing while the view exists.
 */
package com.alsalio.checkid.ui.identityCheck

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import com.google.android.material.button.MaterialButton
import com.alsalio.checkid.GlobalConstants
import com.alsalio.checkid.R
import com.alsalio.checkid.models.ApiNextChallenge
import com.alsalio.checkid.tools.APIController
import com.alsalio.checkid.ui.FinishActivity
import com.alsalio.lib.core.utils.hasPermissions
import com.alsalio.lib.core.utils.hideProgress
import com.alsalio.lib.core.utils.initProgress
import com.alsalio.lib.core.utils.showProgress

class LocalisationFragment : IdentityCheckFragment(), LocationListener {

	/**
	 * Set in onActivityCreated, so every other use depends on that having run first, or lateinit
	 * throws.
	 */
	private lateinit var locationManager: LocationManager

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		locationManager = ContextCompat.getSystemService(requireContext(), LocationManager::class.java)!!

		requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_localisation)
		requireView().findViewById<TextView>(R.id.title).text = getString(R.string.geolocationTitleLabel)
		requireView().findViewById<TextView>(R.id.description).text = getString(R.string.geolocationExplanationLabel)

		val continueButton = requireView().findViewById<MaterialButton>(R.id.bottomButton)
		continueButton.initProgress(viewLifecycleOwner)
		requireView().findViewById<MaterialButton>(R.id.bottomButton).text = getString(R.string.continueButton)
		requireView().findViewById<MaterialButton>(R.id.bottomButton).setOnClickListener {
			// If both providers are off, no permission is requested. The user must either open the
			// system location settings or refuse, because the dialog cannot be dismissed any other
			// way.
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(
					LocationManager.NETWORK_PROVIDER
				)
			) {
				checkPermision()
			} else {
				AlertDialog.Builder(requireContext(), R.style.DialogStyle)
					.setTitle(R.string.localisationAlertTitle)
					.setMessage(R.string.androidLocationDisabledAlertDescription)
					.setNegativeButton(R.string.refuseAlertButton) { _, _ -> refuseLocalisation() }
					.setPositiveButton(R.string.androidActivateButton) { _, _ -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
					.setCancelable(false)
					.show()
			}
		}
		// The callback is enabled and tied to the view lifecycle, so it consumes every back press
		// until the view is destroyed.
		requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
			override fun handleOnBackPressed() {
				/* No-Op */
			}
		})
	}

	override fun onLocationChanged(location: Location) {
		// Both providers may have been asked for a fix. Removing the listener here keeps a second
		// fix from sending a second request.
		locationManager.removeUpdates(this)
		// launchWhenStarted holds the server call until the fragment is at least STARTED, so a fix
		// that arrives in the background is sent on return.
		lifecycleScope.launchWhenStarted { sendLocationAndGoToNextStep(location) }
	}

	private fun checkPermision() {
		if (hasPermissions(requireContext(), arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))) {
			requestLocationUpdate()
		} else {
			// Request code 0 is the value that onRequestPermissionsResult matches.
			requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0)
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// An empty result, as from an interrupted request, does nothing and leaves the button
		// ready for another tap.
		if (grantResults.isNotEmpty() && requestCode == 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				requestLocationUpdate()
			} else {
				refuseLocalisation()
			}
		}
	}

	private fun requestLocationUpdate() {
		// The spinner stays until activeContinueButton runs in one of the server callbacks.
		requireView().findViewById<MaterialButton>(R.id.bottomButton).showProgress()
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Both updates are delivered on the main thread, and the first to arrive wins.
			locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.getMainLooper())
		}
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper())
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Cancels any pending single update so no fix reaches a fragment whose view is gone.
		locationManager.removeUpdates(this)
	}

	override fun onProviderDisabled(provider: String) = Unit

	override fun onProviderEnabled(provider: String) = Unit

	override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

	private fun refuseLocalisation() {
		// A null location tells the server the user declined.
		lifecycleScope.launchWhenStarted { sendLocationAndGoToNextStep(null) }
	}

	private suspend fun sendLocationAndGoToNextStep(location: Location?) {
		// The cast assumes the host is IdentityCheckActivity and throws otherwise.
		val token = (activity as IdentityCheckActivity).identityCheckSession.token
		val apiController = APIController(requireContext(), token)

		// Both callbacks restore the continue button before navigating, so returning to this
		// screen shows it idle.
		apiController.sendLocationRequest(location, { nextChallenge ->
			activeContinueButton()
			goToSpecifiedStep(nextChallenge)
		}, { error ->
			activeContinueButton()
			goToError(error)
		})
	}

	private fun activeContinueButton() {
		view?.findViewById<MaterialButton>(R.id.bottomButton)?.hideProgress(R.string.continueButton)
	}

	private fun goToError(message: String) {
		// If the view is already gone, this returns without navigating.
		Navigation.findNavController(view?.findViewById(R.id.title) ?: return)
			.navigate(LocalisationFragmentDirections.localisationFragmentToErrorFragment(message))
	}

	private fun goToSpecifiedStep(nextChallenge: ApiNextChallenge) {
		// A nextStep value matching none of these branches navigates nowhere and leaves the user
		// on this screen with the button active.
		when (nextChallenge.nextStep) {
			GlobalConstants.nextStepDone -> FinishActivity.launchMe(requireActivity())
			GlobalConstants.nextStepIdcheck -> Navigation.findNavController(view?.findViewById(R.id.title) ?: return)
				.navigate(LocalisationFragmentDirections.localisationFragmentToIdInstructionFragment())
			GlobalConstants.nextStepGeolocationmandatory -> Navigation.findNavController(view?.findViewById(R.id.title) ?: return)
				.navigate(LocalisationFragmentDirections.localisationFragmentToRefuseLocalisationFragment())
			GlobalConstants.nextStepSMS -> Navigation.findNavController(view?.findViewById(R.id.title) ?: return)
				.navigate(LocalisationFragmentDirections.localisationFragmentToSmsFragment())
		}
	}
}
