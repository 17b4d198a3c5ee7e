// Stand-in for the maker's library com.alsalio.lib.core (no registry serves it):
// the OkHttp clients and the headers every request carries.
package com.alsalio.lib.core.networking

import com.alsalio.lib.core.AlsalioCore
import okhttp3.Headers
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object HttpClient {
    val okHttpClientNoInterceptor = OkHttpClient()

    /** For uploads: several megabytes may go over a slow mobile link. */
    val okHttpClientLongTimeout: OkHttpClient = okHttpClientNoInterceptor.newBuilder()
        .writeTimeout(2, TimeUnit.MINUTES)
        .readTimeout(2, TimeUnit.MINUTES)
        .build()
}

object HttpUtils {
    fun getHeaders(): Headers = Headers.Builder()
        .add("X-App-Version", AlsalioCore.appVersionName)
        .add("X-Client-Id", AlsalioCore.clientId)
        .add("X-Platform", "android")
        .build()
}
