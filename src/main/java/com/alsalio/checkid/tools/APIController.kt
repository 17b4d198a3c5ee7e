/*
 * Sends each step of an identity-check flow to the backend as a multipart form POST that carries
 * the stored token, and hands the parsed next challenge back to the caller. Each public suspend
 * method builds its form on the IO dispatcher and passes it to executeRequest. That method runs
 * the call synchronously, sorts the outcome into success or error, and invokes the callbacks on
 * the Main dispatcher. Four public methods turn an ApiError into a message string, falling back to
 * a generic one, while sendPhoneNumberRequest passes the ApiError through unchanged. Failures
 * other than network ones are reported to Sentry with request metadata.
 */
package com.alsalio.checkid.tools

import android.content.Context
import android.location.Location
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.alsalio.checkid.GlobalConstants
import com.alsalio.checkid.R
import com.alsalio.checkid.models.ApiNextChallenge
import com.alsalio.checkid.models.PictureSend
import com.alsalio.checkid.models.ProgressRequestBody
import com.alsalio.lib.core.models.ApiError
import com.alsalio.lib.core.models.ApiResponse
import com.alsalio.lib.core.networking.HttpClient
import com.alsalio.lib.core.networking.HttpUtils
import com.alsalio.lib.core.utils.isNetworkException
import io.sentry.Sentry
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

/**
 * The token given here is sent as the "token" form field in every request this class makes.
 */
class APIController(val context: Context, val token: String) {
    suspend fun checkTokenRequest(onSuccess: (ApiNextChallenge) -> Unit, onError: (String) -> Unit) = withContext(Dispatchers.IO) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("token", token)
            .build()

        executeRequest(
            GlobalConstants.API_QR_URL, body,
            onSuccess = onSuccess,
            onError = { onError(it?.description ?: context.getString(R.string.anErrorHasOccurred)) }
        )
    }

    suspend fun sendPhoneNumberRequest(
        phoneNumber: String,
        onSuccess: (ApiNextChallenge) -> Unit,
        onError: (ApiError?) -> Unit,
    ) = withContext(Dispatchers.IO) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("token", token)
            .addFormDataPart("phone_number", phoneNumber)
            .build()

        executeRequest(
            GlobalConstants.API_PHONENUMBER_URL, body,
            onSuccess = onSuccess,
            onError = onError,
        )
    }

    suspend fun checkSMSCodeRequest(code: String, onSuccess: (ApiNextChallenge) -> Unit, onError: (String) -> Unit) = withContext(Dispatchers.IO) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("token", token)
            .addFormDataPart("code", code)
            .build()

        executeRequest(
            GlobalConstants.API_SMSCODE_URL, body,
            onSuccess = onSuccess,
            onError = { onError(it?.description ?: context.getString(R.string.anErrorHasOccurred)) }
        )
    }

    suspend fun sendLocationRequest(
        location: Location?,
        onSuccess: (ApiNextChallenge) -> Unit,
        onError: (String) -> Unit,
    ) = withContext(Dispatchers.IO) {

        // A null location still sends the latitude and longitude fields, with empty strings as
        // their values, so the form always has the same three parts.
        val latitude = location?.latitude?.toString() ?: ""
        val longitude = location?.longitude?.toString() ?: ""

        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("token", token)
            .addFormDataPart("latitude", latitude)
            .addFormDataPart("longitude", longitude)
            .build()

        executeRequest(
            GlobalConstants.API_LOCATION_URL,
            body,
            onSuccess = onSuccess,
            onError = { onError(it?.description ?: context.getString(R.string.anErrorHasOccurred)) }
        )
    }

    suspend fun sendPicture(
        pictureSend: PictureSend,
        onProgress: (bytesWritten: Long, contentLength: Long) -> Unit,
        onSuccess: (ApiNextChallenge) -> Unit,
        onError: (String) -> Unit,
    ) = withContext(Dispatchers.IO) {
        val buildMultipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("token", token)

        // The photo is streamed from the file when the body is written, typed as image/jpeg.
        // paramPhotoName is the form field name, and photoName is the filename sent in that part.
        val photoBody = pictureSend.photoFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
        buildMultipart.addFormDataPart(pictureSend.paramPhotoName, pictureSend.photoName, photoBody)

        // The finished multipart is wrapped so the byte counts reported by ProgressRequestBody
        // reach onProgress while the upload is written.
        val body = ProgressRequestBody(buildMultipart.build(), object : ProgressRequestBody.Listener {
            override fun onRequestProgress(bytesWritten: Long, contentLength: Long) = onProgress(bytesWritten, contentLength)
        })

        // Only this upload selects the long-timeout client; all other requests use
        // okHttpClientNoInterceptor.
        executeRequest(
            GlobalConstants.API_DOCUMENTS_URL, body,
            onSuccess = onSuccess,
            onError = { onError(it?.description ?: context.getString(R.string.anErrorHasOccurred)) },
            isLongTimeOut = true
        )
    }

    /**
     * Outcomes are checked in a fixed order: a 5xx status first, then a blank body, then the
     * parsed result field. Every error path ends in exactly one onError call on Main.
     */
    private suspend fun executeRequest(
        url: String,
        body: RequestBody,
        onSuccess: (ApiNextChallenge) -> Unit,
        onError: (ApiError?) -> Unit,
        isLongTimeOut: Boolean = false,
    ) {
        try {
            val request = Request.Builder().url(url).headers(HttpUtils.getHeaders()).post(body).build()
            val client = if (isLongTimeOut) HttpClient.okHttpClientLongTimeout else HttpClient.okHttpClientNoInterceptor
            // execute() blocks the current thread, which is why every public caller has already
            // switched to Dispatchers.IO.
            val response = client.newCall(request).execute()
            // The body can be read only once, so this string is reused both for the Sentry report
            // and for JSON parsing.
            val stringResponse = response.body?.string()
            if (response.code >= 500) {
                sendRequestErrorToSentry("Server Error", response, request, stringResponse)
                withContext(Dispatchers.Main) { onError(ApiError(description = context.getString(R.string.serverError))) }
                return
            }
            // Any status below 500 with a missing or blank body, for example a 204, is reported as
            // a connection error rather than parsed.
            if (stringResponse.isNullOrBlank()) {
                withContext(Dispatchers.Main) { onError(ApiError(description = context.getString(R.string.connectionError))) }
                return
            }
            // withContext rethrows exceptions, so a parse failure here, such as malformed JSON,
            // ends up in the catch block below and is treated as a non-network error.
            withContext(Dispatchers.Default) {
                val apiResponse = Gson().fromJson<ApiResponse<ApiNextChallenge>>(
                    JsonParser.parseString(stringResponse),
                    object : TypeToken<ApiResponse<ApiNextChallenge>>() {}.type
                )
                // When the result is SUCCESS but data is null, neither onSuccess nor onError is
                // called.
                if (apiResponse.result == ApiResponse.Status.SUCCESS) {
                    withContext(Dispatchers.Main) { apiResponse.data?.let(onSuccess) }
                } else withContext(Dispatchers.Main) { onError(apiResponse.error) }

            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            // Network exceptions only produce the connection message. Every other exception is
            // sent to Sentry along with the URL.
            val description = if (exception.isNetworkException()) {
                context.getString(R.string.connectionError)
            } else {
                Sentry.withScope { scope ->
                    scope.setExtra("url", url)
                    // Only the content type and length of the body are recorded, never its fields
                    // or the token.
                    scope.setExtra("requestBody", bodyToString(body))
                    Sentry.captureException(exception)
                }
                context.getString(R.string.anErrorHasOccurred)
            }
            withContext(Dispatchers.Main) { onError(ApiError(description = description)) }
        }
    }

    // region Logs
    private fun sendRequestErrorToSentry(titleError: String, response: Response, request: Request, bodyResponse: String?) {
        Sentry.withScope { scope ->
            scope.setExtra("code", response.code.toString())
            scope.setExtra("url", request.url.toString())
            scope.setExtra("method", request.method)
            scope.setExtra("headers", request.headers.names().toString())
            // "param" holds the request body's type and length as summarised by bodyToString, not
            // its contents.
            scope.setExtra("param", bodyToString(request.body))
            scope.setExtra("body", bodyResponse!!)
            Sentry.captureException(Exception(titleError))
        }
    }

    /**
     * contentLength() may throw an IOException, which yields the literal "error". A null body
     * gives "contentType=null, contentLength=null".
     */
    private fun bodyToString(request: RequestBody?): String {
        return try {
            "contentType=${request?.contentType()}, contentLength=${request?.contentLength()}"
        } catch (e: IOException) {
            "error"
        }
    }
    // endregion
}
