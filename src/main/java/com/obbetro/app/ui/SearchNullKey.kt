package com.obbetro.app.ui

/** Yields null for every item. */
object SearchNullKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item gets the same null key.
     */
    override fun invoke(p1: Any?): Any? = null
}
