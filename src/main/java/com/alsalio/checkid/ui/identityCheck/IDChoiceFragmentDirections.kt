/*
 * Builds the navigation action from the document choice screen to the picture-taking activity and
 * packs the chosen document type and token into its argument bundle.
 */
package com.alsalio.checkid.ui.identityCheck

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.alsalio.checkid.R
import com.alsalio.checkid.models.TakePictureStep.IDType
import java.io.Serializable

class IDChoiceFragmentDirections private constructor() {
    private data class IdChoiceFragmentToTakePictureActivity(
        val idType: IDType = IDType.IDCARD,
        val token: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.idChoiceFragment_to_takePictureActivity

        @Suppress("CAST_NEVER_SUCCEEDS")
        override fun getArguments(): Bundle {
            val result = Bundle()
            // IDType is stored as Parcelable if it implements that interface, otherwise as
            // Serializable; if it implements neither, no idType entry is written.
            if (Parcelable::class.java.isAssignableFrom(IDType::class.java)) {
                result.putParcelable("idType", this.idType as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(IDType::class.java)) {
                result.putSerializable("idType", this.idType as Serializable)
            }
            result.putString("token", this.token)
            return result
        }
    }

    companion object {
        /**
         * idType defaults to IDCARD, so callers may pass only the token by name.
         */
        fun idChoiceFragmentToTakePictureActivity(idType: IDType = IDType.IDCARD, token: String): NavDirections =
            IdChoiceFragmentToTakePictureActivity(idType, token)
    }
}
