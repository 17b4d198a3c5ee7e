/*
 * Explains that location access was refused and offers two exits: a button back to LaunchActivity,
 * and a button that either returns to the previous screen or opens the app's system settings.
 * onResume checks ACCESS_FINE_LOCATION again, so coming back from settings with the permission
 * granted leaves this screen on its own.
 */
package com.alsalio.checkid.ui.identityCheck

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton
import com.alsalio.checkid.R
import com.alsalio.checkid.ui.LaunchActivity
import com.alsalio.lib.core.utils.hasPermissions
import com.alsalio.lib.core.utils.requestPermissionsIsPossible
import com.alsalio.lib.core.utils.startAppSettingsConfig

class RefuseLocalisationFragment : IdentityCheckFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_action_problem)
        view!!.findViewById<TextView>(R.id.title).text = getString(R.string.geolocationDeniedTitleLabel)
        view!!.findViewById<TextView>(R.id.description).text = getString(R.string.geolocationDeniedExplanationLabel)

        // The outlined middle button is made visible and turned into a home exit that starts
        // LaunchActivity.
        view!!.findViewById<MaterialButton>(R.id.middleOutlinedButton).apply {
            text = getString(R.string.backHomeButton)
            setIconResource(R.drawable.ic_home)
            isVisible = true
            setOnClickListener { LaunchActivity.launchMe(requireActivity()) }
        }

        view!!.findViewById<MaterialButton>(R.id.bottomButton).apply {
            text = getString(R.string.geolocationDeniedButton)
            setOnClickListener {
                // If either check passes, a back press returns to the previous screen. Otherwise
                // the user is sent to the app's settings page to grant the permission by hand.
                val isLocationAuthorized = requestPermissionsIsPossible(requireActivity(), arrayOf(ACCESS_FINE_LOCATION))
                        || hasPermissions(requireContext(), arrayOf(ACCESS_FINE_LOCATION))
                if (isLocationAuthorized) activity?.onBackPressed() else requireContext().startAppSettingsConfig()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This also runs when the fragment first appears, so if the permission is already granted
        // this screen pops straight back.
        if (hasPermissions(requireContext(), arrayOf(ACCESS_FINE_LOCATION))) activity?.onBackPressed()
    }
}
