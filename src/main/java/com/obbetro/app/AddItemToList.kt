package com.obbetro.app

import com.obbetro.app.ui.MainListRules
import com.obbetro.app.ui.TypedAdd

// Adds an item to the list with the smart body built for the target.
suspend fun MainActivity.addItemToList(id: Long, tg: MainListRules.Target, d: Map<String, Any?>) {
    val p = TypedAdd.smartBody(tg, d, false)
    // The POST reply is ignored; nothing is opened or noted here.
    w("POST", "/api/lists/$id/items", p)
}
