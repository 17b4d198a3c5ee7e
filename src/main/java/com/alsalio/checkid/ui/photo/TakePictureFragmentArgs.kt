/*
 * Converts a progress count and a selfie flag to and from a Bundle. When a key is missing,
 * fromBundle uses the same default as the constructor: progress 1 and isSelfie false.
 */
package com.alsalio.checkid.ui.photo

import android.os.Bundle
import androidx.navigation.NavArgs

@Suppress("CanBeVal", "unused")
data class TakePictureFragmentArgs(
    val progress: Int = 1,
    val isSelfie: Boolean = false,
) : NavArgs {
    @Suppress("MemberVisibilityCanBePrivate")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("progress", this.progress)
        result.putBoolean("isSelfie", this.isSelfie)
        return result
    }

    companion object {
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun fromBundle(bundle: Bundle): TakePictureFragmentArgs {
            bundle.classLoader = TakePictureFragmentArgs::class.java.classLoader
            val __progress : Int
            // The containsKey check matters because getInt returns 0 for an absent key, which
            // would silently replace the default of 1.
            if (bundle.containsKey("progress")) {
                __progress = bundle.getInt("progress")
            } else {
                __progress = 1
            }
            val __isSelfie : Boolean
            if (bundle.containsKey("isSelfie")) {
                __isSelfie = bundle.getBoolean("isSelfie")
            } else {
                __isSelfie = false
            }
            return TakePictureFragmentArgs(__progress, __isSelfie)
        }
    }
}
