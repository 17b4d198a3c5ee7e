/*
 * Runs the phone-number step of the identity check. It fills the screen with phone texts and
 * enables the continue button once the input is long enough. It checks the number against the
 * country rules and sends it through APIController with the session token. On success, or on a
 * max-attempt notice, it navigates to SMS verification carrying the formatted number. The host
 * must be an IdentityCheckActivity, which supplies the token, the number hint request and a stored
 * number used to prefill the field.
 */
package com.alsalio.checkid.ui.identityCheck

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.whenStarted
import androidx.navigation.Navigation
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.hbb20.CountryCodePicker
import com.alsalio.checkid.R
import com.alsalio.checkid.tools.APIController
import com.alsalio.checkid.tools.onDone
import com.alsalio.checkid.tools.setOnClickCoroutine
import com.alsalio.lib.core.utils.hideProgress
import com.alsalio.lib.core.utils.initProgress
import com.alsalio.lib.core.utils.showProgress

class SMSFragment : IdentityCheckFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_number_verification)
        requireView().findViewById<TextView>(R.id.title).text = getString(R.string.inputPhoneNumberTitle)
        requireView().findViewById<TextView>(R.id.description).text = getString(R.string.inputPhoneNumberExplanationLabel)

        requireView().findViewById<LinearLayout>(R.id.phoneNumberLayout).isVisible = true
        val countryCodePicker = requireView().findViewById<CountryCodePicker>(R.id.countryCodePicker)
        // Linking the edit text lets the picker read the typed number, so isValidFullNumber and
        // formattedFullNumber below combine its contents with the selected country.
        countryCodePicker.registerCarrierNumberEditText(requireView().findViewById(R.id.phoneNumberEdit))
        // Read once and captured by the click block; the check below is a substring test, so any
        // country name code contained in this string counts as default.
        val defaultCountry = getString(R.string.defaultCountry)

        val button = requireView().findViewById<MaterialButton>(R.id.bottomButton)
        button.initProgress(viewLifecycleOwner)
        // Starts disabled; only the text watcher below enables it, once the input is long enough.
        button.isEnabled = false
        button.text = getString(R.string.continueButton)

        button.setOnClickCoroutine(this) {
            // whenStarted runs the block only while the fragment is at least STARTED and suspends
            // it otherwise, so a click cannot act on a stopped screen.
            whenStarted<Unit> {
                val countryCodePicker: CountryCodePicker = requireView().findViewById(R.id.countryCodePicker)
                val isDefaultCountry = defaultCountry.contains(countryCodePicker.selectedCountryNameCode)
                // Only default-country numbers are validated locally; numbers for other countries
                // are sent as they are, and an invalid default-country number only sets an error
                // on the field.
                when {
                    isDefaultCountry && countryCodePicker.isValidFullNumber -> sendPhoneNumberAndGoToNextStep(countryCodePicker.formattedFullNumber)
                    !isDefaultCountry -> sendPhoneNumberAndGoToNextStep(countryCodePicker.formattedFullNumber)
                    else -> requireView().findViewById<TextInputEditText>(R.id.phoneNumberEdit).error = getString(R.string.androidInvalidPhoneNumber)
                }
            }
        }

        val editText = requireView().findViewById<TextInputEditText>(R.id.phoneNumberEdit)
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Five characters keep the button disabled and six enable it; deleting back below
                // six disables it again.
                s?.let { requireView().findViewById<MaterialButton>(R.id.bottomButton).isEnabled = it.length > 5 }
            }
        })
        // The keyboard done action goes through callOnClick only when the button is enabled, so it
        // runs the same checks and coroutine as a tap.
        editText.onDone {
            val button = requireView().findViewById<MaterialButton>(R.id.bottomButton)
            if (button.isEnabled) requireView().findViewById<MaterialButton>(R.id.bottomButton).callOnClick()
        }

        // Disable back navigation on this screen
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            // Returning Unit swallows every back press while the view lifecycle is alive.
            override fun handleOnBackPressed() = Unit
        })

        // When Google Play services is not available, no hint is requested and the user types the
        // number manually.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext()) == ConnectionResult.SUCCESS) {
            (activity as IdentityCheckActivity).requestPhoneNumberHint()
        }
    }

    override fun onResume() {
        super.onResume()

        val phoneNumber = requireView().findViewById<TextInputEditText>(R.id.phoneNumberEdit).text
        // The field is filled from the activity only when it is empty, so text the user typed is
        // not overwritten on each resume.
        if (phoneNumber.isNullOrEmpty()) getPhoneNumber()
    }

    private fun getPhoneNumber() {
        val phoneNumber = (activity as IdentityCheckActivity).phoneNumberUser
        // An empty stored number leaves the picker and the field untouched.
        if (phoneNumber.isNotEmpty()) requireView().findViewById<CountryCodePicker>(R.id.countryCodePicker).fullNumber = phoneNumber
    }

    /**
     * Shows progress on the button and sends the number; each callback restores the button before
     * it navigates or shows an error.
     */
    suspend fun sendPhoneNumberAndGoToNextStep(phoneNumber: String) {
        val token = (activity as IdentityCheckActivity).identityCheckSession.token
        val button = requireView().findViewById<MaterialButton>(R.id.bottomButton)
        button.showProgress()

        APIController(requireContext(), token).sendPhoneNumberRequest(
            phoneNumber = phoneNumber,
            onSuccess = {
                activeContinueButton()
                goToNextStepWithPhoneNumber(phoneNumber)
            },
            onError = { error ->
                activeContinueButton()
                when {
                    // A null error has no code or text, so a generic message is put on the field.
                    error == null -> requireView().findViewById<TextInputEditText>(R.id.phoneNumberEdit).error =
                        getString(R.string.anErrorHasOccurred)
                    // Reaching the SMS attempt limit does not block: the server's description is
                    // shown, and continuing still opens the verification step with the same
                    // number.
                    error.code == "sms_max_attempt" -> AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                        .setMessage(error.description)
                        .setPositiveButton(R.string.continueButton) { _, _ -> goToNextStepWithPhoneNumber(phoneNumber) }
                        .show()
                    else -> requireView().findViewById<TextInputEditText>(R.id.phoneNumberEdit).error =
                        error.description ?: getString(R.string.anErrorHasOccurred)
                }
            }
        )
    }

    private fun activeContinueButton() {
        // Uses the nullable view, so a callback that arrives after the view is gone does nothing
        // instead of throwing; hideProgress also restores the continue label.
        view?.findViewById<MaterialButton>(R.id.bottomButton)?.hideProgress(R.string.continueButton)
    }

    private fun goToNextStepWithPhoneNumber(fullPhoneNumber: String) {
        // Any view in the hierarchy finds the controller; the formatted number becomes the
        // phoneNumber argument of the verification screen.
        Navigation.findNavController(requireView().findViewById(R.id.title)).navigate(SMSFragmentDirections.smsFragmentToSmsVerifyFragment(fullPhoneNumber))
    }
}
