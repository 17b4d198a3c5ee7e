/*
 * Reuses the shared IdentityCheckFragment layout to tell the user the app must be updated, with a
 * button that opens the store through gotToPlaystore. It also consumes every back press while its
 * view exists, so the screen can only be left through the update button.
 */
package com.alsalio.checkid.ui.identityCheck

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.google.android.material.button.MaterialButton
import com.alsalio.checkid.R
import com.alsalio.lib.core.utils.gotToPlaystore

class UpdateAppFragment : IdentityCheckFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        with(requireView()) {
            findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_action_problem)
            findViewById<TextView>(R.id.title).text = getString(R.string.updateAppTitle)
            findViewById<TextView>(R.id.description).text = getString(R.string.updateAppDescitpionLabel)
            findViewById<MaterialButton>(R.id.bottomButton).apply {
                text = getString(R.string.updateButton)
                setOnClickListener {
                    requireContext().gotToPlaystore()
                }
            }
        }
        // The callback is bound to viewLifecycleOwner, so it is removed when the view is
        // destroyed. Because it is created enabled and its body is empty, each back press is
        // swallowed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Nothing should happen
            }
        })
    }


}
