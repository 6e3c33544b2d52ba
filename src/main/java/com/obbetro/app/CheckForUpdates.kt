/*
 * Starts an update check for this activity, passing true to check.
 */
package com.obbetro.app

internal suspend fun MainActivity.checkForUpdates() {
    app.updateChecker.check(this, true)
}
