/*
 * Carries the single required progress integer for PreviewPictureFragment to and from a Bundle
 * under the key "progress".
 */
package com.alsalio.checkid.ui.photo

import android.os.Bundle
import androidx.navigation.NavArgs

data class PreviewPictureFragmentArgs(
    val progress: Int
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("progress", this.progress)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PreviewPictureFragmentArgs {
            bundle.classLoader = PreviewPictureFragmentArgs::class.java.classLoader
            val __progress : Int
            // A missing key throws instead of falling back to a default, because progress has
            // none; a present key is read as an Int.
            if (bundle.containsKey("progress")) {
                __progress = bundle.getInt("progress")
            } else {
                throw IllegalArgumentException("Required argument \"progress\" is missing and does not have an android:defaultValue")
            }
            return PreviewPictureFragmentArgs(__progress)
        }
    }
}
