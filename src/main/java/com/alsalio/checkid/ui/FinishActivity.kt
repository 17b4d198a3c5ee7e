/*
 * Final screen of the flow, whose button restarts the app at LaunchActivity.
 */
package com.alsalio.checkid.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alsalio.checkid.R
import kotlinx.android.synthetic.main.activity_finish.*

class FinishActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish)

        finishButton.setOnClickListener {
            LaunchActivity.launchMe(this)
        }
    }

    companion object {
        fun launchMe(activity: Activity) {
            val intent = Intent(activity, FinishActivity::class.java).apply {
                // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot return
                // to earlier screens.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            activity.startActivity(intent)
        }
    }
}
