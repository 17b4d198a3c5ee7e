/*
 * Provides the argument-free action from the instruction screen to the scan screen as an
 * ActionOnlyNavDirections.
 */
package com.alsalio.checkid.ui.identityCheck

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alsalio.checkid.R

class ScanInstructionFragmentDirections private constructor() {
  companion object {
    fun infoScanFragmentToScanFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.infoScanFragment_to_scanFragment)
  }
}
