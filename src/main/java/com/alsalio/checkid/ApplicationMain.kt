/*
 * Sets up process-wide services at app start, first Sentry error reporting and then the shared
 * Alsalio core library, and gives CameraX its Camera2-based configuration when asked.
 */
package com.alsalio.checkid

import android.app.Application
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import com.alsalio.lib.core.AlsalioCore
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid

class ApplicationMain : Application(), CameraXConfig.Provider {

    override fun onCreate() {
        super.onCreate()

        SentryAndroid.init(this) { options ->
            options.beforeSend = SentryOptions.BeforeSendCallback { event, _ -> event }
        }

        AlsalioCore.init(
            appVersionName = BuildConfig.VERSION_NAME,
            clientId = "CLIENT_ID_PLACEHOLDER",
            devMode = false
        )
    }

    override fun getCameraXConfig(): CameraXConfig {
        return Camera2Config.defaultConfig()
    }
}
