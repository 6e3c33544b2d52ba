/*
 * Signs in with a Google credential by posting it through signedOutGo, which manages the busy,
 * error and completion state.
 */
package com.obbetro.app

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J

internal suspend fun continueWithGoogle(a: MainActivity, offerBrowser: MutableState<Boolean>, err: MutableState<String?>, done: () -> Unit, busy: MutableState<Boolean>) {
    // A null token ends the call here, so nothing is posted.
    val token = googleToken(a, offerBrowser, err) ?: return
    signedOutGo(a, "/api/auth/google", J.obj("credential" to token), done, busy, err)
}
