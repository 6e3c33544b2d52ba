package com.obbetro.app.ui

/** Default per-item lookup that gives every item a null value. */
internal class NullItemKey : (Any?) -> Void? {
    /**
     * Ignores its argument; Void? can only hold null, so every item gets null.
     */
    override fun invoke(p1: Any?): Void? = null
}
