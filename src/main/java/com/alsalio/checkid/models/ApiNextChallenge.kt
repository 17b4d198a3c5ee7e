/*
 * Carries the server's next step and maximum session time; Gson fills it from JSON through the
 * serialized names, and Parcelable lets it travel between Android components.
 */
package com.alsalio.checkid.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ApiNextChallenge(
    @SerializedName("next_step")
    val nextStep: String,
    @SerializedName("max_session_time")
    val maxSessionTime: Long
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString().toString(),
        parcel.readLong()
    )

    /**
     * Fields are written in the order the parcel constructor reads them, and both orders must
     * change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(nextStep)
        parcel.writeLong(maxSessionTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ApiNextChallenge> {
        override fun createFromParcel(parcel: Parcel): ApiNextChallenge {
            return ApiNextChallenge(parcel)
        }

        override fun newArray(size: Int): Array<ApiNextChallenge?> {
            return arrayOfNulls(size)
        }
    }
}
