/*
 * Runs the SMS code step of the identity check: it fills a shared layout for code entry,
 * auto-fills the code when the SMS retriever delivers a message, and sends the code to the API.
 * Typing, the keyboard done action and an auto-filled code all lead to the same continue button
 * handler. A successful check returns the next step, which either finishes the flow or navigates
 * onward. A failed check shows its error on the input field. The resend button goes back to the
 * previous screen and starts disabled until the refresh timer re-enables it.
 */
package com.alsalio.checkid.ui.identityCheck

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.whenStarted
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.alsalio.checkid.GlobalConstants
import com.alsalio.checkid.R
import com.alsalio.checkid.broadcast.SmsReceiver
import com.alsalio.checkid.models.ApiNextChallenge
import com.alsalio.checkid.tools.APIController
import com.alsalio.checkid.tools.onDone
import com.alsalio.checkid.tools.setOnClickCoroutine
import com.alsalio.checkid.ui.FinishActivity
import com.alsalio.lib.core.utils.hideProgress
import com.alsalio.lib.core.utils.initProgress
import com.alsalio.lib.core.utils.showProgress
import com.alsalio.lib.core.utils.Utils

class SMSVerifyFragment : IdentityCheckFragment() {

    private val args: SMSVerifyFragmentArgs by navArgs()
    /**
     * The lambda handed to Utils.createRefreshTimer with 20_000 enables the resend button, looking
     * the view up each time so it does nothing once the view is gone.
     */
    private val countDownTimer: CountDownTimer = Utils.createRefreshTimer(20_000) { view?.findViewById<MaterialButton>(R.id.middleOutlinedButton)?.isEnabled = true }

    @SuppressLint("UseRequireInsteadOfGet")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val phoneNumber = args.phoneNumber

        // The image, title, description and buttons belong to a shared layout, so each is set here
        // for the SMS step; the description inserts the phone number from the navigation
        // arguments.
        view!!.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_code_verification)
        view!!.findViewById<TextView>(R.id.title).text = getString(R.string.smsCodeTitleLabel)
        view!!.findViewById<TextView>(R.id.description).text = getString(R.string.smsCodeExplanationLabel, phoneNumber)
        view!!.findViewById<TextInputLayout>(R.id.userInputLayout).visibility = View.VISIBLE

        view!!.findViewById<MaterialButton>(R.id.middleOutlinedButton).apply {
            text = getString(R.string.resendSMSCodeButton)
            visibility = View.VISIBLE
            // Starts disabled; the timer started below turns it back on.
            isEnabled = false
            // Resending means returning to the previous screen, where the code can be requested
            // again.
            setOnClickListener { goBack(it) }
        }
        countDownTimer.start()

        view!!.findViewById<MaterialButton>(R.id.bottomButton).apply {
            initProgress(viewLifecycleOwner)
            // Stays disabled until the text watcher sees at least six characters.
            isEnabled = false
            text = getString(R.string.continueButton)
            // The click handler runs in a coroutine so the suspending API call can be awaited.
            setOnClickCoroutine(owner = this@SMSVerifyFragment) {
                // Wait until the fragment is started before sending the code
                this@SMSVerifyFragment.whenStarted {
                    val code = view!!.findViewById<TextInputEditText>(R.id.userInputEdit).text.toString()
                    sendSmsCodeAndGoToNextStep(code)
                }
            }
        }
        view!!.findViewById<TextInputEditText>(R.id.userInputEdit).apply {

            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    @SuppressLint("UseRequireInsteadOfGet") val verificationButton = view!!.findViewById<MaterialButton>(R.id.bottomButton)
                    // Six or more characters enable the button: "12345" leaves it off, "123456"
                    // turns it on.
                    verificationButton.isEnabled = s.length > 5
                }
            })

            onDone {
                @SuppressLint("UseRequireInsteadOfGet") val verificationButton = view!!.findViewById<MaterialButton>(R.id.bottomButton)
                // Lets the keyboard done action submit the code, but only when the length rule
                // above allows it.
                if (verificationButton.isEnabled) verificationButton.callOnClick()
            }
        }

        // Le receiver est un singleton:
        SmsReceiver.smsListener = object : SmsListener {
            // onDestroyView clears the listener, so a message that arrives later is dropped.
            override fun messageReceived(message: String) {
                // Takes the first run of six digits, so "code 482913" gives "482913" and
                // "12345678" gives "123456"; a message without six digits in a row is ignored.
                val code = "\\d{6}".toRegex().find(message)?.value
                if (code != null) {
                    val edit = view?.findViewById<TextInputEditText>(R.id.userInputEdit)
                    // The text must be set before the click, because the click handler reads the
                    // code from this field; setting it also fires the text watcher.
                    edit?.setText(code)
                    val btn = view?.findViewById<MaterialButton>(R.id.bottomButton)
                    btn?.callOnClick()
                }
            }

        }
        // Enregistre le client :
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext()) == ConnectionResult.SUCCESS) {
            // Without Play services the retriever is not started and the code must be typed by
            // hand.
            SmsRetriever.getClient(requireContext()).startSmsRetriever()
        }
    }

    private fun goBack(@Suppress("UNUSED_PARAMETER") view: View) {
        requireActivity().onBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        SmsReceiver.smsListener = null
    }

    override fun onStop() {
        super.onStop()
        countDownTimer.onFinish()
    }

    @SuppressLint("UseRequireInsteadOfGet")
    suspend fun sendSmsCodeAndGoToNextStep(code: String) {
        // The session token comes from the hosting IdentityCheckActivity, so this fragment works
        // only inside that activity; any other host makes the cast throw.
        val sessionToken = (activity as IdentityCheckActivity).identityCheckSession.token
        // Both callbacks below call activeContinueButton, so this progress is removed and the
        // button label restored whether the check succeeds or fails.
        view!!.findViewById<MaterialButton>(R.id.bottomButton).showProgress()
        APIController(requireContext(), sessionToken)
            .checkSMSCodeRequest(
                code = code,
                onSuccess = {
                    // Got to next step or finish
                    activeContinueButton()
                    goToSpecifiedStep(it)
                },
                onError = {
                    // Affiche l'erreur
                    activeContinueButton()
                    view!!.findViewById<TextInputEditText>(R.id.userInputEdit).error = it
                }
            )
    }

    private fun activeContinueButton() {
        // Uses view? so a result that arrives after the view is destroyed does nothing.
        view?.findViewById<MaterialButton>(R.id.bottomButton)?.hideProgress(R.string.continueButton)
    }

    @SuppressLint("UseRequireInsteadOfGet")
    private fun goToSpecifiedStep(nextChallenge: ApiNextChallenge) {
        // The done value launches FinishActivity and returns at once, the id check and geolocation
        // values map to their actions, and any other value gives null so the screen stays as it
        // is.
        val direction = when (nextChallenge.nextStep) {
            GlobalConstants.nextStepDone -> {
                return FinishActivity.launchMe(requireActivity())
            }
            GlobalConstants.nextStepIdcheck -> SMSVerifyFragmentDirections.smsVerifyFragmentToIdInstructionFragment()
            GlobalConstants.nextStepGeolocation -> SMSVerifyFragmentDirections.smsVerifyFragmentToLocalisationFragment()
            else -> null
        }
        // The NavController is found from the title view, which lies inside this fragment's view.
        direction?.let { Navigation.findNavController(view!!.findViewById(R.id.title)).navigate(it) }
    }

    /**
     * Implemented in onActivityCreated and stored on SmsReceiver.smsListener, so the receiver can
     * pass each received message text to this screen.
     */
    interface SmsListener {
        fun messageReceived(message: String)
    }

}
