/*
 * Fills the shared IdentityCheckFragment layout, made of image, title, description and bottom
 * button, with the identity-check introduction. It then makes the button navigate to the scan
 * screen through the action defined in ScanInstructionFragmentDirections. All views are looked up
 * from requireView() after the activity is created.
 */
package com.alsalio.checkid.ui.identityCheck

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.Navigation
import com.google.android.material.button.MaterialButton
import com.alsalio.checkid.R

class ScanInstructionFragment : IdentityCheckFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        with(requireView()) {
            findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_identity_check)
            findViewById<TextView>(R.id.title).text = getString(R.string.idCheckTitleLabel)
            findViewById<TextView>(R.id.description).text = getString(R.string.idCheckExplanationLabel)
            findViewById<MaterialButton>(R.id.bottomButton).apply {
                setIconResource(R.drawable.ic_qrcode)
                text = getString(R.string.scanCodeButton)
                // The NavController is found from the clicked button, so it resolves to the
                // navigation host that contains this fragment.
                setOnClickListener { v ->
                    Navigation.findNavController(v)
                        .navigate(ScanInstructionFragmentDirections.infoScanFragmentToScanFragment())
                }
            }
        }
    }
}
