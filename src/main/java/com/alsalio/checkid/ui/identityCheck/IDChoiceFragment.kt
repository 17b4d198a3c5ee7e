/*
 * Lets the user choose which document to photograph: the middle button picks passport and the
 * bottom button picks identity card. Each button opens the picture-taking activity with that type
 * and the session token. The fragment must be hosted by IdentityCheckActivity, because it casts
 * the host activity to read the token.
 */
package com.alsalio.checkid.ui.identityCheck

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.Navigation
import com.google.android.material.button.MaterialButton
import com.alsalio.checkid.R
import com.alsalio.checkid.models.TakePictureStep

class IDChoiceFragment : IdentityCheckFragment() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The token is read once here and captured by both click listeners, so a later change to
        // the session token is not seen by them; the cast throws ClassCastException under any
        // other activity.
        val token = (activity as IdentityCheckActivity).identityCheckSession.token

        requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_document_choice)
        requireView().findViewById<TextView>(R.id.title).text = getString(R.string.idCheckProcessTitleLabel)
        requireView().findViewById<TextView>(R.id.description).text = getString(R.string.selectDocumentExplanationLabel)

        requireView().findViewById<MaterialButton>(R.id.middleButton).text = getString(R.string.passportButton)
        requireView().findViewById<MaterialButton>(R.id.middleButton).setIconResource(R.drawable.ic_passport)
        requireView().findViewById<MaterialButton>(R.id.middleButton).visibility = View.VISIBLE
        // Uses the clicked view to find the NavController and passes the passport type with the
        // captured token.
        requireView().findViewById<MaterialButton>(R.id.middleButton).setOnClickListener { view ->
            Navigation.findNavController(view).navigate(
                IDChoiceFragmentDirections.idChoiceFragmentToTakePictureActivity(TakePictureStep.IDType.PASSPORT, token)
            )
        }

        requireView().findViewById<MaterialButton>(R.id.bottomButton).text = getString(R.string.identityCardButton)
        requireView().findViewById<MaterialButton>(R.id.bottomButton).setIconResource(R.drawable.ic_idcard)
        requireView().findViewById<MaterialButton>(R.id.bottomButton).visibility = View.VISIBLE
        // IDCARD is also the default idType of the action, but it is passed explicitly here.
        requireView().findViewById<MaterialButton>(R.id.bottomButton).setOnClickListener { view ->
            Navigation.findNavController(view).navigate(
                IDChoiceFragmentDirections.idChoiceFragmentToTakePictureActivity(TakePictureStep.IDType.IDCARD, token)
            )
        }
    }
}
