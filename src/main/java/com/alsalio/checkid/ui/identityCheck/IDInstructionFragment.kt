/*
 * Shows the introduction to the document check, with a second explanation and its icon. A start
 * button moves on to the document choice screen. The system back button does nothing while this
 * screen is shown.
 */
package com.alsalio.checkid.ui.identityCheck

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.navigation.Navigation
import com.google.android.material.button.MaterialButton
import com.alsalio.checkid.R

class IDInstructionFragment : IdentityCheckFragment() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_id_card)
        requireView().findViewById<TextView>(R.id.title).text = getString(R.string.idCheckProcessTitleLabel)
        requireView().findViewById<TextView>(R.id.description).text = getString(R.string.sendDocumentExplanationLabel)

        // Among these fragments, only this screen turns on the separator, the second icon and the
        // second description.
        requireView().findViewById<View>(R.id.seperate).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.description2Icon).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.description2).text = getString(R.string.idCheckSecondExplanationLabel)
        requireView().findViewById<TextView>(R.id.description2).visibility = View.VISIBLE

        requireView().findViewById<MaterialButton>(R.id.bottomButton).text = getString(R.string.startButton)
        // Navigates with an action that carries no arguments.
        requireView().findViewById<MaterialButton>(R.id.bottomButton).setOnClickListener { view ->
            Navigation.findNavController(view).navigate(IDInstructionFragmentDirections.idInstructionFragmentToIdChoiceFragment())
        }

        // Swallows back presses while this screen is shown
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            // The empty body consumes the event; the callback is bound to viewLifecycleOwner, so
            // it is removed when this view is destroyed.
            override fun handleOnBackPressed() {
            }
        })
    }
}
