/*
 * These factories build the navigation actions that leave the location screen. Three of them carry
 * only an action id. The error action puts its message into the arguments bundle. The private
 * constructor leaves the companion factories as the only way in.
 */
package com.alsalio.checkid.ui.identityCheck

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alsalio.checkid.R

class LocalisationFragmentDirections private constructor() {
  private data class LocalisationFragmentToErrorFragment(
    val errorMessage: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.localisationFragment_to_errorFragment

    override fun getArguments(): Bundle {
        val result = Bundle()
        // The key "errorMessage" must match the argument name that the error destination reads.
        result.putString("errorMessage", this.errorMessage)
        return result
      }
  }

  companion object {
    fun localisationFragmentToRefuseLocalisationFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.localisationFragment_to_refuseLocalisationFragment)

    fun localisationFragmentToIdInstructionFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.localisationFragment_to_idInstructionFragment)

    fun localisationFragmentToErrorFragment(errorMessage: String): NavDirections =
        LocalisationFragmentToErrorFragment(errorMessage)

    fun localisationFragmentToSmsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.localisationFragment_to_smsFragment)
  }
}
