// Stand-in for the maker's library com.alsalio.lib.core (no registry serves it):
// the API envelope {"result":"success"|"error","data":…,"error":{"code","description"}}, read by Gson.
package com.alsalio.lib.core.models

import com.google.gson.annotations.SerializedName

class ApiError(val code: String? = null, val description: String? = null)

class ApiResponse<T>(val result: Status = Status.ERROR, val data: T? = null, val error: ApiError? = null) {
    enum class Status {
        @SerializedName("success") SUCCESS,
        @SerializedName("error") ERROR
    }
}
