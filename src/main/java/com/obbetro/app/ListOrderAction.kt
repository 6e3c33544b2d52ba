package com.obbetro.app

import com.obbetro.shared.J

// sends the list order prev to the server
suspend fun MainActivity.saveListOrder(prev: List<Any>) { w("PUT", "/api/lists/order", J.obj("ids" to prev))
}
