/*
 * Shows an error screen with a fixed problem icon and title, the message passed in as a navigation
 * argument, and a retry button.
 */
package com.alsalio.checkid.ui.identityCheck

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.fragment.navArgs
import com.google.android.material.button.MaterialButton
import com.alsalio.checkid.R

class ErrorFragment : IdentityCheckFragment() {
    private val args: ErrorFragmentArgs by navArgs()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_action_problem)
        requireView().findViewById<TextView>(R.id.title).text = getString(R.string.errorTitleLabel)
        // The message comes from navArgs, which reads the fragment arguments on first access and
        // fails if errorMessage was not supplied.
        requireView().findViewById<TextView>(R.id.description).text = args.errorMessage
        requireView().findViewById<MaterialButton>(R.id.bottomButton).text = getString(R.string.retryButton)
        requireView().findViewById<MaterialButton>(R.id.bottomButton).setOnClickListener{
            // Retry only performs a back press, returning to the previous screen.
            activity?.onBackPressed()
        }
    }
}
