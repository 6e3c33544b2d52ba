package com.obbetro.app

import com.obbetro.app.ui.G03Rules
import com.obbetro.app.ui.R2EQuick

// Adds an item to the list with the smart body built for the target.
suspend fun MainActivity.addItemToList(id: Long, tg: G03Rules.Target, d: Map<String, Any?>) {
    val p = R2EQuick.smartBody(tg, d, false)
    // The POST reply is ignored; nothing is opened or noted here.
    w("POST", "/api/lists/$id/items", p)
}
