package com.obbetro.app

// "Install" on the update card: hand off to the update checker.
internal suspend fun MainActivity.installUpdateNow() {
    val start = app.updateChecker
    // Passes this activity to the checker for the install.
    start.installNow(this)
}
