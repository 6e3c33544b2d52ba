package com.obbetro.app

/** The `::delete` callable ref — a `(...) -> Unit` adapting delete's `Job` result. */
class ItemOpsDeleteRef(private val activity: MainActivity) : (Map<String, Any?>) -> Unit {
    /**
     * delete's result is discarded so this returns Unit.
     */
    override fun invoke(it: Map<String, Any?>) { activity.delete(it) }
}
