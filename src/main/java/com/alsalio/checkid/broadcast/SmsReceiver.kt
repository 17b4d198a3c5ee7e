/*
 * Listens for the SMS Retriever broadcast and, when its status reports success, passes the message
 * text to the listener held in the companion object.
 */
package com.alsalio.checkid.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.alsalio.checkid.ui.identityCheck.SMSVerifyFragment

class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras = intent.extras
            val smsRetrieverStatus = extras?.get(SmsRetriever.EXTRA_STATUS) as Status

            if (smsRetrieverStatus.statusCode == CommonStatusCodes.SUCCESS) {
                val message = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String
                smsListener?.messageReceived(message)
            }
        }
    }

    companion object {
        /**
         * Static slot shared by all receiver instances; while it is null, successfully retrieved
         * messages are dropped.
         */
        var smsListener: SMSVerifyFragment.SmsListener? = null
    }
}
