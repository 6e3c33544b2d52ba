package com.obbetro.app.ui

/** Default content type: none. */
object CrewWorkerNoKey : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every entry shares the same null content type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
