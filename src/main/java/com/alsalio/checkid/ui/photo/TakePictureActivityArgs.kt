/*
 * Carries an ID type and a token between navigation destinations by converting this data class to
 * and from an Android Bundle. toBundle stores idType as a Parcelable or a Serializable, depending
 * on which interface the IDType class implements, and stores token as a string. fromBundle
 * reverses this with the same "idType" and "token" keys, so the two methods must keep their key
 * names in step. A missing idType falls back to IDCARD, while a missing or null token throws
 * IllegalArgumentException.
 */
package com.alsalio.checkid.ui.photo

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable

@Suppress("CanBeVal", "unused")
data class TakePictureActivityArgs(
    val idType: com.alsalio.checkid.models.TakePictureStep.IDType = com.alsalio.checkid.models.TakePictureStep.IDType.IDCARD,
    val token: String,
) : NavArgs {
    @Suppress("MemberVisibilityCanBePrivate")
    fun toBundle(): Bundle {
        val result = Bundle()
        // If IDType implements neither interface, no "idType" key is written, and fromBundle then
        // returns the IDCARD default instead of the original value.
        if (Parcelable::class.java.isAssignableFrom(com.alsalio.checkid.models.TakePictureStep.IDType::class.java)) {
            result.putParcelable("idType", idType as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(com.alsalio.checkid.models.TakePictureStep.IDType::class.java)) {
            result.putSerializable("idType", idType as Serializable)
        }
        result.putString("token", this.token)
        return result
    }

    companion object {
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun fromBundle(bundle: Bundle): TakePictureActivityArgs {
            // Sets the class loader so that a Parcelable idType can be rebuilt from this bundle.
            bundle.classLoader = TakePictureActivityArgs::class.java.classLoader
            val __idType : com.alsalio.checkid.models.TakePictureStep.IDType
            if (bundle.containsKey("idType")) {
                if (Parcelable::class.java.isAssignableFrom(com.alsalio.checkid.models.TakePictureStep.IDType::class.java) ||
                        Serializable::class.java.isAssignableFrom(com.alsalio.checkid.models.TakePictureStep.IDType::class.java)) {
                    // A key that is present but holds null is rejected here rather than replaced
                    // by the IDCARD default.
                    __idType = bundle.get("idType") as com.alsalio.checkid.models.TakePictureStep.IDType?
                            ?: throw  IllegalArgumentException("Argument \"idType\" is marked as non-null but was passed a null value.")
                } else {
                    throw  UnsupportedOperationException(com.alsalio.checkid.models.TakePictureStep.IDType::
                    class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                __idType = com.alsalio.checkid.models.TakePictureStep.IDType.IDCARD
            }
            // Unlike idType, token has no default, so a bundle without this key cannot produce an
            // instance.
            if (!bundle.containsKey("token")) {
                throw IllegalArgumentException("Required argument \"token\" is missing and does not have an android:defaultValue")
            }
            val __token : String?
            __token = bundle.getString("token")
            if (__token == null) {
                throw IllegalArgumentException("Argument \"token\" is marked as non-null but was passed a null value.")
            }
            return TakePictureActivityArgs(__idType, __token)
        }
    }
}
