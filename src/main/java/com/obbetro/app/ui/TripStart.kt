/*
 * Fixed strings for the start-a-trip sheet, plus two pure helpers: status picks the sheet's status
 * line and check validates the form before a trip starts.
 */
package com.obbetro.app.ui

/** The start-a-shopping-trip sheet. Strings + check + status. */
object TripStart {
    const val TYPE_STORE = "Type the store name"
    const val RECIPS_HEAD = "Share Where I'm Shopping With"
    const val RECIPS_HINT =
        "Everyone on the list hears that you started and finished shopping (unless they turned it off). Only these people see the store. Saved as your default."
    const val NO_STORE = "No Particular Store"
    const val ADD_STORE = "+ Add a Store…"
    const val PICK_LIST = "Pick at least one list"

    /**
     * The ended check comes first, so the owner of an ended trip also sees the ended line.
     */
    fun status(ended: Boolean, mine: Boolean, who: String?): String = when {
        ended -> "This trip has ended."
        mine -> "Shopping mode is on. People adding items will ping you."
        else -> "${who ?: "Someone"} is shopping."
    }

    /**
     * Returns the first problem found, or null when the form can start. A blank new-store name is
     * reported before zero lists, so check(true, " ", 0) gives TYPE_STORE.
     */
    fun check(newStore: Boolean, storeName: String, lists: Int): String? = when {
        newStore && storeName.isBlank() -> TYPE_STORE
        lists == 0 -> PICK_LIST
        else -> null
    }
}
