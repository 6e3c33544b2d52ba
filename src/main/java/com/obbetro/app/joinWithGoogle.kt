/*
 * Accepts a join invitation with Google by posting the invite token and the credential together
 * through signedOutGo.
 */
package com.obbetro.app

import androidx.compose.runtime.MutableState
import com.obbetro.app.ui.AppLink
import com.obbetro.shared.J

internal suspend fun joinWithGoogle(a: MainActivity, offerBrowser: MutableState<Boolean>, err: MutableState<String?>, L: AppLink, done: () -> Unit, busy: MutableState<Boolean>) {
    val token = googleToken(a, offerBrowser, err) ?: return
    // L must be an AppLink.Join; the cast runs before signedOutGo, so a failing cast is not caught
    // there.
    signedOutGo(a, "/api/join/google", J.obj("token" to (L as AppLink.Join).token, "credential" to token), done, busy, err)
}
