/*
 * Process-wide singleton holding the session token; check isTokenInitialized first, because
 * reading an unset lateinit token throws.
 */
package com.alsalio.checkid.models

class IdentityCheckSession private constructor() {

    lateinit var token: String

    val isTokenInitialized get() = this::token.isInitialized

    private object HOLDER {
        val INSTANCE = IdentityCheckSession()
    }

    companion object {
        val instance: IdentityCheckSession by lazy { HOLDER.INSTANCE }
    }

}
