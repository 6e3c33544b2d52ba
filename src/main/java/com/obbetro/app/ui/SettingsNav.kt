package com.obbetro.app.ui

import androidx.compose.runtime.mutableStateOf

/** Navigation state shared by the settings screens. */
object SettingsNav {
    val focus = mutableStateOf<String?>(null)
    val ys = mutableMapOf<String, Int>()
    /**
     * Matches s= after ? or &, so "#p?x=1&s=notif" gives "notif".
     */
    private val S = Regex("""[?&]s=([a-z_-]+)""")

    /** Section key from an `s=` parameter in [hash], or null when there is none. */
    fun sectionOf(hash: String?): String? = S.find(hash ?: "")?.groupValues?.get(1)
}
