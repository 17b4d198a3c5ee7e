/*
 * Supplies the navigation action from the instruction screen to the document choice screen,
 * identified only by its action id.
 */
package com.alsalio.checkid.ui.identityCheck

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alsalio.checkid.R

class IDInstructionFragmentDirections private constructor() {
    companion object {
        fun idInstructionFragmentToIdChoiceFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.idInstructionFragment_to_idChoiceFragment)
    }
}
