package com.obbetro.app

import com.obbetro.shared.J

// persists pinned order to server
suspend fun MainActivity.savePinOrder(ids: List<Any>) { w("PUT", "/api/pins/order", J.obj("ids" to ids))
}
