/*
 * Builds the three navigation actions that leave the privacy screen, toward the SMS, localisation
 * and ID-instruction steps.
 */
package com.alsalio.checkid.ui.identityCheck

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alsalio.checkid.R

/**
 * The private constructor leaves the companion factories as the only entry point. Each factory
 * wraps just an action id, with no arguments.
 */
class PrivacyFragmentDirections private constructor() {
    companion object {
        fun privacyFragmentToSmsFragment(): NavDirections = ActionOnlyNavDirections(R.id.privacyFragment_to_smsFragment)

        fun privacyFragmentToLocalisationFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.privacyFragment_to_localisationFragment)

        fun privacyFragmentToIdInstructionFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.privacyFragment_to_idInstructionFragment)
    }
}
