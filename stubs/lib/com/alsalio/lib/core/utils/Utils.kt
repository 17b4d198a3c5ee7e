// Stand-in for the maker's library com.alsalio.lib.core (no registry serves it):
// only the helpers the app calls.
package com.alsalio.lib.core.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.CountDownTimer
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.github.razir.progressbutton.bindProgressButton
import com.google.android.material.button.MaterialButton
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import com.github.razir.progressbutton.hideProgress as hideProgressDrawable
import com.github.razir.progressbutton.showProgress as showProgressDrawable

object Utils {
    fun createRefreshTimer(millis: Long, onFinish: () -> Unit): CountDownTimer = object : CountDownTimer(millis, 1000) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() = onFinish.invoke()
    }
}

/** The failures of a phone without network: unknown host, refused or lost connection (SocketException), time-out. */
fun Exception.isNetworkException(): Boolean =
    this is UnknownHostException || this is SocketException || this is SocketTimeoutException

fun MaterialButton.initProgress(owner: LifecycleOwner) = owner.bindProgressButton(this)

/** Spinner in place of the label; the button is disabled while the request runs. */
fun MaterialButton.showProgress() {
    isEnabled = false
    showProgressDrawable()
}

fun MaterialButton.hideProgress(@StringRes text: Int) {
    hideProgressDrawable(text)
    isEnabled = true
}

fun Context.hasPermissions(permissions: Array<String>): Boolean =
    permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

@JvmName("hasPermissionsOf")
fun hasPermissions(context: Context, permissions: Array<String>) = context.hasPermissions(permissions)

/** True when the system can still ask: each permission is granted or shouldShowRequestPermissionRationale (not denied for good). */
fun Activity.requestPermissionsIsPossible(permissions: Array<String>): Boolean = permissions.all {
    ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED ||
        ActivityCompat.shouldShowRequestPermissionRationale(this, it)
}

@JvmName("requestPermissionsIsPossibleOf")
fun requestPermissionsIsPossible(activity: Activity, permissions: Array<String>) = activity.requestPermissionsIsPossible(permissions)

/** This app's page in the system settings. */
fun Context.startAppSettingsConfig() = startActivity(
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
)

/** This app's store page: the market: URI, or the web page when no store app is there. */
fun Context.gotToPlaystore() {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    } catch (e: ActivityNotFoundException) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
    }
}
