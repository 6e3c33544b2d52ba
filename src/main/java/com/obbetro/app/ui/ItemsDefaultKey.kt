package com.obbetro.app.ui

/** Default lambda of items(): returns null for every item. */
object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null result.
     */
    override fun invoke(index: Any?): Any? = null
}
