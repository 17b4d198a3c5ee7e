/*
 * Builds the three navigation actions that leave the preview screen. Each one pairs an action id
 * with the arguments its destination reads. The private constructor leaves the companion factories
 * as the only way to get them.
 */
package com.alsalio.checkid.ui.photo

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alsalio.checkid.R

class PreviewPictureFragmentDirections private constructor() {
    /**
     * progress defaults to 1 and isSelfie to false; the preview fragment passes only progress, so
     * isSelfie is always false on this route.
     */
    private data class PreviewPictureToTakePicture(
        val progress: Int = 1,
        val isSelfie: Boolean = false
    ) : NavDirections {
        override fun getActionId(): Int = R.id.previewPicture_to_takePicture

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putInt("progress", this.progress)
            result.putBoolean("isSelfie", this.isSelfie)
            return result
        }
    }

    private data class PreviewPictureToSelfieInstruction(
        val progress: Int
    ) : NavDirections {
        override fun getActionId(): Int = R.id.previewPicture_to_selfieInstruction

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putInt("progress", this.progress)
            return result
        }
    }

    companion object {
        fun previewPictureToTakePicture(progress: Int = 1, isSelfie: Boolean = false): NavDirections =
            PreviewPictureToTakePicture(progress, isSelfie)

        fun previewPictureToSelfieInstruction(progress: Int): NavDirections =
            PreviewPictureToSelfieInstruction(progress)

        /**
         * Upload takes no arguments, so an action-only direction carries just the id.
         */
        fun previewToUpload(): NavDirections = ActionOnlyNavDirections(R.id.preview_to_upload)
    }
}
