/*
 * Shows the privacy notice and, when the user confirms, moves to the identity-check step named by
 * the nextChallenge navigation argument. While the view is alive, back presses are swallowed, so
 * the only way forward is the confirm button.
 */
package com.alsalio.checkid.ui.identityCheck

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.text.HtmlCompat
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.google.android.material.button.MaterialButton
import com.alsalio.checkid.GlobalConstants
import com.alsalio.checkid.R

class PrivacyFragment : IdentityCheckFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_privacy)
        view!!.findViewById<TextView>(R.id.title).text = getString(R.string.privacyTitleLabel)
        // The explanation string is parsed as HTML in legacy mode, so any markup in the resource
        // shows as styled text rather than raw tags.
        view!!.findViewById<TextView>(R.id.description).text = HtmlCompat.fromHtml(getString(R.string.privacyExplanationLabel), HtmlCompat.FROM_HTML_MODE_LEGACY)

        // The navArgs delegate is lazy, so the arguments are read from the bundle only on the
        // first click; a missing or null nextChallenge throws at that moment.
        val privacyFragmentArgs by navArgs<PrivacyFragmentArgs>()

        view!!.findViewById<MaterialButton>(R.id.bottomButton).apply {
            text = getString(R.string.iUnderstandButton)
            setOnClickListener { goToSpecifiedStep(privacyFragmentArgs.nextChallenge) }
        }

        // The callback is tied to viewLifecycleOwner, so it is removed with the view; being
        // enabled with an empty body, it consumes every back press.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Ignore back press
            }
        })
    }

    private fun goToSpecifiedStep(nextChallenge: String) {
        // An unmatched value, whether unknown or simply different, falls through to the SMS step,
        // so SMS is the default path.
        val destination = when (nextChallenge) {
            GlobalConstants.nextStepGeolocation -> PrivacyFragmentDirections.privacyFragmentToLocalisationFragment()
            GlobalConstants.nextStepIdcheck -> PrivacyFragmentDirections.privacyFragmentToIdInstructionFragment()
            else -> PrivacyFragmentDirections.privacyFragmentToSmsFragment()
        }
        // The NavController is looked up from a view in this fragment's layout.
        Navigation.findNavController(view!!.findViewById<TextView>(R.id.title)).navigate(destination)
    }
}
