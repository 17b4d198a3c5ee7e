/*
 * Builds the navigation actions leaving the SMS step: each factory returns an argument-free
 * NavDirections for either the localisation or the ID instructions destination.
 */
package com.alsalio.checkid.ui.identityCheck

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alsalio.checkid.R

class SMSVerifyFragmentDirections private constructor() {
    companion object {
        fun smsVerifyFragmentToLocalisationFragment(): NavDirections =
                ActionOnlyNavDirections(R.id.smsVerifyFragment_to_localisationFragment)
        fun smsVerifyFragmentToIdInstructionFragment(): NavDirections =
                ActionOnlyNavDirections(R.id.smsVerifyFragment_to_idInstructionFragment)
    }
}
