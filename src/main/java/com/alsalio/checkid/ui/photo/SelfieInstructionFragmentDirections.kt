/*
 * Builds the navigation action from the selfie instruction screen to the picture screen, packing
 * progress and isSelfie into a Bundle under those key names; the factory defaults them to 1 and
 * false.
 */
package com.alsalio.checkid.ui.photo

import android.os.Bundle
import androidx.navigation.NavDirections
import com.alsalio.checkid.R

class SelfieInstructionFragmentDirections private constructor() {
  private data class SelfieInstructionToTakePicture(
    val progress: Int = 1,
    val isSelfie: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.selfieInstruction_to_takePicture

    /**
     * Both values are always written, even when they equal their defaults.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putInt("progress", this.progress)
      result.putBoolean("isSelfie", this.isSelfie)
      return result
    }
  }

  companion object {
    fun selfieInstructionToTakePicture(progress: Int = 1, isSelfie: Boolean = false):
        NavDirections = SelfieInstructionToTakePicture(progress, isSelfie)
  }
}
