package com.obbetro.app

import kotlinx.coroutines.delay

/** After sign-in: waits briefly unless [first] is set, then checks for updates, ignoring failures. */
internal suspend fun MainActivity.afterSignIn(first: Boolean) {
    if (!first) delay(1500)
    // Update-check failures are swallowed, so sign-in never fails from here.
    runCatching { app.updateChecker.check(this, false) }
}
