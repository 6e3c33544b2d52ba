// Stand-in for Google sign-in, which is not rebuilt here: no Google account picker and no ID
// token. It hands the stand-in server (stubs/) the credential it accepts instead,
// `stand-in:<email>:<Display Name>`, built from the system property `obbetro.google.account`
// (format `email:Display Name`).
package com.obbetro.app

import androidx.compose.runtime.MutableState

/** The Google credential for sign-in or joining, or null with [err] set when there is none. */
internal fun googleToken(a: MainActivity, offerBrowser: MutableState<Boolean>, err: MutableState<String?>): String? {
    val account = System.getProperty("obbetro.google.account")?.trim()?.ifEmpty { null }
    if (account == null) {
        err.value = "Google sign-in isn't set up on this device."
        return null
    }
    return "stand-in:$account"
}
