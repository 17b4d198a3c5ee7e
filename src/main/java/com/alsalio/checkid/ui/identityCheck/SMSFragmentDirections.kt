/*
 * Builds the navigation action from the SMS step to the verification step, packing the phone
 * number into the arguments Bundle.
 */
package com.alsalio.checkid.ui.identityCheck

import android.os.Bundle
import androidx.navigation.NavDirections
import com.alsalio.checkid.R

class SMSFragmentDirections private constructor() {
    private data class SmsFragmentToSmsVerifyFragment(

        val phoneNumber: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.smsFragment_to_smsVerifyFragment

        override fun getArguments(): Bundle {
            val result = Bundle()
            // This key must match the argument name the destination reads.
            result.putString("phoneNumber", this.phoneNumber)
            return result
        }
    }

    companion object {
        fun smsFragmentToSmsVerifyFragment(phoneNumber: String): NavDirections = SmsFragmentToSmsVerifyFragment(phoneNumber)
    }
}
