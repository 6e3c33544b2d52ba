package com.obbetro.app.ui

// Default content type for the list items: always null.
object HomeListNoKey : (Any?) -> Nothing? {
    /**
     * Null puts every item in one shared content type, so any item's composition can be reused for
     * any other.
     */
    override fun invoke(item: kotlin.Any?): kotlin.Nothing? = null
}
