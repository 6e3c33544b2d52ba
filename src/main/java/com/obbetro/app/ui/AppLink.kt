package com.obbetro.app.ui

/** A link opened by the app, reduced to the action it stands for. */
sealed class AppLink {
    /** Join something shared through the given token. */
    data class Join(val token: String) : AppLink()

    /** Open the add screen. */
    object Add : AppLink()

    /** Reset with the given token. */
    data class Reset(val token: String) : AppLink()

    /** Open the given screen. */
    data class Go(val screen: Screen) : AppLink()
}
