package com.obbetro.app.ui

object RepeatsText {
    /**
     * Shown when the repeats list is empty.
     */
    const val EMPTY = "Nothing repeating yet."

    const val HINT = "By default a missed one expires at midnight and a fresh one appears the next day."
}
