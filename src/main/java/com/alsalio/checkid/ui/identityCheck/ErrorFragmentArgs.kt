/*
 * Carries the one required error message argument and converts it to and from a Bundle under the
 * key errorMessage, so toBundle and fromBundle must agree on that key.
 */
package com.alsalio.checkid.ui.identityCheck

import android.os.Bundle
import androidx.navigation.NavArgs

data class ErrorFragmentArgs(
    val errorMessage: String
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("errorMessage", this.errorMessage)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ErrorFragmentArgs {
            // The class loader is set before any value is read, so class-based entries in the
            // bundle can be resolved.
            bundle.classLoader = ErrorFragmentArgs::class.java.classLoader
            val __errorMessage : String?
            if (bundle.containsKey("errorMessage")) {
                __errorMessage = bundle.getString("errorMessage")
                if (__errorMessage == null) {
                    throw IllegalArgumentException("Argument \"errorMessage\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"errorMessage\" is missing and does not have an android:defaultValue")
            }
            return ErrorFragmentArgs(__errorMessage)
        }
    }
}
