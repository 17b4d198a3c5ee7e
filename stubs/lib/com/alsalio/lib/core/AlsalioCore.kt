// Stand-in for the maker's library com.alsalio.lib.core (no registry serves it):
// only the members the app calls.
package com.alsalio.lib.core

object AlsalioCore {
    internal var appVersionName = ""
    internal var clientId = ""

    /** Keeps the version and client id that HttpUtils.getHeaders() sends; devMode changes nothing here. */
    fun init(appVersionName: String, clientId: String, devMode: Boolean) {
        this.appVersionName = appVersionName
        this.clientId = clientId
    }
}
