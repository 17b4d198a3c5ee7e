/*
 * Holds the app's shared constants: server URLs built from the build-time endpoint, the step names
 * the server can return, a storage key and a permission request code.
 */
package com.alsalio.checkid

object GlobalConstants {

    /**
     * Comes from BuildConfig, so every URL below is fixed at compile time for the build variant.
     */
    private const val API_ENDPOINT = BuildConfig.API_ENDPOINT
    const val API_SMSCODE_URL = "$API_ENDPOINT/validate-sms-code"
    const val API_PHONENUMBER_URL = "$API_ENDPOINT/send-sms-code"
    const val API_DOCUMENTS_URL = "$API_ENDPOINT/upload-documents"
    const val API_LOCATION_URL = "$API_ENDPOINT/validate-geolocation"
    const val API_QR_URL = "$API_ENDPOINT/validate-qr-code"

    const val nextStepSMS = "sms"
    const val nextStepGeolocation = "geolocation"
    const val nextStepGeolocationmandatory = "geolocation_mandatory"
    const val nextStepIdcheck = "id_document"
    const val nextStepDone = "success"
    const val nextStepUpdateneeded = "app_update"

    const val SAVE_TOKEN_KEY = "token"
    const val CAMERA_PERMISSION = 42
}
