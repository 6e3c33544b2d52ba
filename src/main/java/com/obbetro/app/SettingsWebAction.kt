package com.obbetro.app

/**
 * Wraps activity.web so it can be passed as a (String) -> Unit callback.
 */
internal class SettingsWebAction(private val activity: MainActivity) : (String) -> Unit {
    // The result of web() is discarded.
    override fun invoke(url: String) {
        activity.web(url)
    }
}
