/*
 * Builds the navigation action from the scan screen to the error screen and carries the message in
 * the argument bundle. The private constructor leaves the companion factory as the only entry
 * point, and the data class gives equal directions for equal messages.
 */
package com.alsalio.checkid.ui.identityCheck

import android.os.Bundle
import androidx.navigation.NavDirections
import com.alsalio.checkid.R

class ScanFragmentDirections private constructor() {
  private data class ScanFragmentToErrorFragment(
    val errorMessage: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.scanFragment_to_errorFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // Stores the message under "errorMessage" in a new Bundle on each call.
      result.putString("errorMessage", this.errorMessage)
      return result
    }
  }

  companion object {
    fun scanFragmentToErrorFragment(errorMessage: String): NavDirections =
        ScanFragmentToErrorFragment(errorMessage)
  }
}
