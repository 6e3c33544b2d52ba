package com.obbetro.app.ui

/** Yields null as the content type of every item. */
object SearchNullContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item reports the same null content type.
     */
    override fun invoke(p1: Any?) = null
}
