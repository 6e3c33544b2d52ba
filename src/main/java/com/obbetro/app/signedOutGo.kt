/*
 * Posts a signed-out auth request; once the session holds a token, it opens setup if asked, clears
 * the link and calls done.
 */
package com.obbetro.app

import androidx.compose.runtime.MutableState

internal suspend fun signedOutGo(a: MainActivity, path: String, body: Map<String, Any?>, done: () -> Unit, busy: MutableState<Boolean>, err: MutableState<String?>) {
    busy.value = true; err.value = null; a.browserErr.value = null
    try {
        val r = a.app.api.ok("POST", path, body)
        a.app.session.accept(r)
        // A reply that leaves no session token counts as a failure and ends up in err.
        if (a.app.session.token == null) throw IllegalStateException("Sign-In Didn't Finish. Try Again.")
        // Only a literal true opens setup.
        if (r["setup"] == true) a.setupOpen.value = true
        a.signedOutLink.value = null
        done()
    } catch (e: Exception) { err.value = a.errText(e) } finally { busy.value = false }
}
