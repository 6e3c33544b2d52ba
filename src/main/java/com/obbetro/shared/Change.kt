package com.obbetro.shared

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
public data class Change(
    val seq: Long = 0,
    val event: String = "",
    val data: JsonElement? = null,
    val at: String? = null,
) {
    // Reads "list_id" from the data object, falling back to the id of a nested "list" object.
    public fun getListId(): Long? {
        // Null or non-object data yields no list id.
        val obj = data as? JsonObject ?: return null
        val m = J.from(obj).o() ?: return null
        // A top-level list_id wins over the nested list id.
        return m["list_id"].long_()
            ?: m["list"].o()?.get("id").long_()
    }
}
