/*
 * Hosts the identity-check navigation graph, sends a fresh start to the update or privacy screen
 * based on the challenge in the launching intent, and keeps the session token and an expiry time
 * across recreation. The token lives in the shared IdentityCheckSession instance, while
 * maxSessionTime stays on the activity and is checked in onResume. requestPhoneNumberHint opens
 * the Play services hint picker, and onActivityResult stores the picked id in phoneNumberUser.
 */
package com.alsalio.checkid.ui.identityCheck

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.alsalio.checkid.GlobalConstants
import com.alsalio.checkid.R
import com.alsalio.checkid.models.ApiNextChallenge
import com.alsalio.checkid.models.IdentityCheckSession
import com.alsalio.checkid.ui.LaunchActivity
import java.util.Date

class IdentityCheckActivity : AppCompatActivity() {

    /**
     * Shared instance, so a token written here is seen by any other code reading
     * IdentityCheckSession.instance.
     */
    val identityCheckSession: IdentityCheckSession = IdentityCheckSession.instance
    /**
     * Request code that onActivityResult matches to recognise the hint picker's result.
     */
    val PHONENUMBER_REQUEST: Int = 42
    /**
     * Expiry in seconds since the epoch, compared with Date().time / 1000 in onResume; 0 means no
     * limit and skips the check.
     */
    var maxSessionTime: Long = 0L
    /**
     * Stays empty until a hint is picked with RESULT_OK.
     */
    var phoneNumberUser: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_identity_check)

        // The token is restored here, before navigation is set up, and again in
        // onRestoreInstanceState.
        savedInstanceState?.getString(GlobalConstants.SAVE_TOKEN_KEY)?.let { identityCheckSession.token = it }
        // getLong returns 0 when the key is absent, which leaves the expiry check off.
        savedInstanceState?.let { maxSessionTime = it.getLong("maxSessionTime") }

        val navController = findNavController(R.id.icNavHostFragment)
        // When the controller cannot go up from the toolbar, the listener falls back to
        // onBackPressed and reports the event as handled.
        val appBarConfiguration = AppBarConfiguration.Builder()
            .setFallbackOnNavigateUpListener {
                onBackPressed()
                return@setFallbackOnNavigateUpListener true
            }.build()

        NavigationUI.setupWithNavController(findViewById<Toolbar>(R.id.toolbar), navController, appBarConfiguration)

        // Disable the back arrow on some fragments
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.privacyFragment,
                R.id.idInstructionFragment,
                R.id.localisationFragment,
                R.id.updateAppFragment,
                R.id.smsFragment,
                -> findViewById<Toolbar>(R.id.toolbar).navigationIcon = null
            }
        }

        // Both extras must be present. If either is missing, no navigation happens and the graph's
        // start destination stays shown. A recreated activity keeps the screen it was on.
        if (savedInstanceState == null) intent.getParcelableExtra<ApiNextChallenge>("nextChallenge")?.let {
            intent.getStringExtra("token")?.let { token -> goToPrivacy(token, it) }
        }
    }

    fun requestPhoneNumberHint() {
        // Without Play services no picker is shown and phoneNumberUser keeps its value.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            val hintRequest = HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build()
            val credentialClient = GoogleApiClient.Builder(this)
                .addApi(Auth.CREDENTIALS_API)
                .build()
            val intent = Auth.CredentialsApi.getHintPickerIntent(credentialClient, hintRequest)
            startIntentSenderForResult(intent.intentSender, PHONENUMBER_REQUEST, null, 0, 0, 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PHONENUMBER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // Obtain the phone number from the result
                val credential = data?.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
                // If the credential extra is missing, the template yields the text "null", not an
                // empty string.
                phoneNumberUser = "${credential?.id}"
            }
        }
    }

    fun goToPrivacy(token: String, nextChallenge: ApiNextChallenge) {
        identityCheckSession.token = token
        // The update branch leaves maxSessionTime unchanged, so no new expiry is set.
        if (nextChallenge.nextStep == GlobalConstants.nextStepUpdateneeded) {
            findNavController(R.id.icNavHostFragment).navigate(R.id.updateAppFragment)
        } else {
            // Example: with maxSessionTime 1000, a resume at 1001 seconds shows the expired toast
            // and relaunches.
            maxSessionTime = nextChallenge.maxSessionTime
            val args = Bundle()
            args.putString("nextChallenge", nextChallenge.nextStep)
            findNavController(R.id.icNavHostFragment).navigate(R.id.privacyFragment, args)
        }
    }

    override fun onResume() {
        super.onResume()
        val currentTime = Date().time / 1000
        // Strictly earlier than now: at exactly maxSessionTime the session still counts as valid.
        if (maxSessionTime != 0L && maxSessionTime < currentTime) {
            Toast.makeText(this, R.string.timerExpiredTitle, Toast.LENGTH_LONG).show()
            // The relaunch goes through LaunchActivity.launchMe; this activity does not finish
            // itself here.
            LaunchActivity.launchMe(this)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState.getString(GlobalConstants.SAVE_TOKEN_KEY)?.let { identityCheckSession.token = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The token is saved only when the session reports it as set, so a fresh start stores no
        // token key.
        if (identityCheckSession.isTokenInitialized) outState.putString(GlobalConstants.SAVE_TOKEN_KEY, identityCheckSession.token)
        // Saved even when 0, so a restore always sees a value.
        outState.putLong("maxSessionTime", maxSessionTime)
        super.onSaveInstanceState(outState)
    }

    /**
     * Returns false when the controller has no destination to go up to.
     */
    override fun onSupportNavigateUp(): Boolean = findNavController(R.id.icNavHostFragment).navigateUp()
}
