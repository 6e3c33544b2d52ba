package com.obbetro.app.ui

/** Default content type: none. */
object CrewWorkerNoKey2 : (Any?) -> Nothing? {
    /**
     * Returns null for any item, so no content types are distinguished.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
