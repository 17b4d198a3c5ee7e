/*
 * Carries the single required integer "progress" into the selfie instruction screen: toBundle
 * writes it under that key and fromBundle reads it back.
 */
package com.alsalio.checkid.ui.photo

import android.os.Bundle
import androidx.navigation.NavArgs

data class SelfieInstructionFragmentArgs(
        val progress: Int
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("progress", this.progress)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SelfieInstructionFragmentArgs {
            bundle.classLoader = SelfieInstructionFragmentArgs::class.java.classLoader
            val __progress : Int
            // A missing key throws instead of falling back to a default, because none is declared;
            // a stored 0 is still accepted.
            if (bundle.containsKey("progress")) {
                __progress = bundle.getInt("progress")
            } else {
                throw IllegalArgumentException("Required argument \"progress\" is missing and does not have an android:defaultValue")
            }
            return SelfieInstructionFragmentArgs(__progress)
        }
    }
}
