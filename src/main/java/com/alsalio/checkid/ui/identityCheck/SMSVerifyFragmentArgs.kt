/*
 * Carries the phone number to the SMS verification screen in a Bundle under the key "phoneNumber".
 * toBundle writes it and fromBundle reads it back. fromBundle throws IllegalArgumentException when
 * the key is missing or holds null, so a built instance always has a non-null number.
 */
package com.alsalio.checkid.ui.identityCheck

import android.os.Bundle
import androidx.navigation.NavArgs

data class SMSVerifyFragmentArgs(
    val phoneNumber: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("phoneNumber", this.phoneNumber)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SMSVerifyFragmentArgs {
            bundle.classLoader = SMSVerifyFragmentArgs::class.java.classLoader
            val __phoneNumber : String?
            if (bundle.containsKey("phoneNumber")) {
                __phoneNumber = bundle.getString("phoneNumber")
                if (__phoneNumber == null) {
                    throw IllegalArgumentException("Argument \"phoneNumber\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"phoneNumber\" is missing and does not have an android:defaultValue")
            }
            return SMSVerifyFragmentArgs(__phoneNumber)
        }
    }
}
