/*
 * Entry screen that either starts an identity check directly or validates a token from the link
 * that opened it. onCreate reads the link's token query parameter. A non-blank token is sent
 * through APIController while the button shows progress. Success opens IdentityCheckActivity with
 * the token and the next challenge, and failure restores the button and shows the error.
 */
package com.alsalio.checkid.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alsalio.checkid.R
import com.alsalio.checkid.tools.APIController
import com.alsalio.checkid.ui.identityCheck.IdentityCheckActivity
import com.alsalio.lib.core.utils.hideProgress
import com.alsalio.lib.core.utils.initProgress
import com.alsalio.lib.core.utils.showProgress
import kotlinx.android.synthetic.main.activity_launch.*

class LaunchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the views inflated
        // afterwards.
        setTheme(R.style.HomeTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        loginIdentityCheckButton.setOnClickListener {
            startActivity(Intent(this, IdentityCheckActivity::class.java))
        }

        // This runs only when the activity was opened with a URI; a plain launch skips the token
        // check.
        intent.data?.let {
            val token = it.getQueryParameter("token")
            if (token.isNullOrBlank()) Toast.makeText(this, R.string.invalidUrl, Toast.LENGTH_LONG).show()
            else lifecycleScope.launchWhenStarted { checkToken(token) }
        }

    }

    private suspend fun checkToken(token: String) {
        loginIdentityCheckButton.initProgress(this)
        loginIdentityCheckButton.showProgress()

        // On success, the token and the next challenge go to IdentityCheckActivity. On failure, the
        // button is restored and the message is shown.
        APIController(this@LaunchActivity, token).checkTokenRequest(
            onSuccess = {
                val intent = Intent(this, IdentityCheckActivity::class.java)
                intent.putExtra("token", token)
                intent.putExtra("nextChallenge", it)
                startActivity(intent)
            },
            onError = {
                activeLoginButton()
                Toast.makeText(this@LaunchActivity, it, Toast.LENGTH_LONG).show()
            })
    }

    private fun activeLoginButton() {
        loginIdentityCheckButton?.hideProgress(R.string.idCheckTitleLabel)
    }

    companion object {
        fun launchMe(activity: Activity) {
            val intent = Intent(activity, LaunchActivity::class.java).apply {
                // Clearing the task leaves this as the only activity on the back stack.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            activity.startActivity(intent)
        }
    }
}
