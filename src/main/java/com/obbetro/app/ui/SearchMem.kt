package com.obbetro.app.ui

/** Keeps the last search query in process memory. */
object SearchMem {
    /**
     * Empty until a search is made.
     */
    var q: String = ""
}
