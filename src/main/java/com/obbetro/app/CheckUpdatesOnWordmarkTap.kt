package com.obbetro.app

// Tapping the wordmark re-checks for updates.
internal suspend fun MainActivity.checkUpdatesOnWordmarkTap() {
    val start1 = app.updateChecker
    // Every tap starts a fresh check; repeated taps are not throttled here.
    start1.check(this, true)
}
