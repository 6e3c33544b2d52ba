package com.obbetro.app.ui

// Default content type for the grid rows: always null.
object HomeGridNoKey : (Any?) -> Nothing? {
    /**
     * Null puts every row in one shared content type, so any row's composition can be reused for
     * any other.
     */
    override fun invoke(item: kotlin.Any?): kotlin.Nothing? = null
}
