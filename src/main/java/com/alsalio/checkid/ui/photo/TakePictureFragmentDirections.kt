/*
 * Builds the navigation action from the take-picture screen to the preview screen. It puts
 * progress into the argument Bundle under the key "progress".
 */
package com.alsalio.checkid.ui.photo

import android.os.Bundle
import androidx.navigation.NavDirections
import com.alsalio.checkid.R

class TakePictureFragmentDirections private constructor() {
    /**
     * This class is private, so callers can reach it only through takePictureToPreviewPicture,
     * which returns it typed as NavDirections.
     */
    private data class TakePictureToPreviewPicture(
        val progress: Int
    ) : NavDirections {
        override fun getActionId(): Int = R.id.takePicture_to_previewPicture

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putInt("progress", this.progress)
            return result
        }
    }

    companion object {
        @Suppress("FunctionName")
        fun takePictureToPreviewPicture(progress: Int): NavDirections =
                TakePictureToPreviewPicture(progress)
    }
}
