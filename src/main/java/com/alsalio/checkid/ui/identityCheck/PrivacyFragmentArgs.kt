/*
 * Wraps the single required nextChallenge string and converts it to and from a Bundle under the
 * key "nextChallenge".
 */
package com.alsalio.checkid.ui.identityCheck

import android.os.Bundle
import androidx.navigation.NavArgs

data class PrivacyFragmentArgs(
    val nextChallenge: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("nextChallenge", this.nextChallenge)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PrivacyFragmentArgs {
            bundle.classLoader = PrivacyFragmentArgs::class.java.classLoader
            // fromBundle throws IllegalArgumentException when the key is absent and also when it
            // is present with a null value. Either way a PrivacyFragmentArgs is only returned with
            // a non-null string.
            val __nextChallenge : String?
            if (bundle.containsKey("nextChallenge")) {
                __nextChallenge = bundle.getString("nextChallenge")
                if (__nextChallenge == null) {
                    throw IllegalArgumentException("Argument \"nextChallenge\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"nextChallenge\" is missing and does not have an android:defaultValue")
            }
            return PrivacyFragmentArgs(__nextChallenge)
        }
    }
}
