/*
 * Sends DELETE for member me of this list, then notes the list name.
 */
package com.obbetro.app

suspend fun MainActivity.leaveList(l: Map<String, Any>) { w("DELETE", "/api/lists/${l["id"]}/members/$me")
    note("You left \"${l["name"]}\"")
}
