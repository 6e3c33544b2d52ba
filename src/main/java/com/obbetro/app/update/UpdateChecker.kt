package com.obbetro.app.update

import android.app.Activity

/**
 * The in-app updater surface; each build supplies its own implementation.
 */
interface UpdateChecker {
    /** Startup hook. */
    fun startup(a: Activity)

    /** Checks for an update; `force` marks an explicit user request. */
    suspend fun check(a: Activity, force: Boolean)

    /** Installs the available update now. */
    suspend fun installNow(a: Activity)

    /** Defers the current update prompt. */
    fun later(a: Activity)

    /** Resume hook; does nothing by default. */
    fun onResume(a: Activity) {}
}
