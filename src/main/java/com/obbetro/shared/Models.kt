/*
 * Shared Json configuration plus helpers that decode loose values into models and encode models
 * into maps, bridging through J.
 */
package com.obbetro.shared

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

object Models {
    /**
     * Ignores unknown keys, coerces bad values to defaults and omits null properties when
     * encoding.
     */
    val json: Json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false }
    inline fun <reified T> decode(o: Any?): T = decode(serializer<T>(), o)
    /**
     * A null input is replaced with J.obj() before conversion.
     */
    fun <T> decode(s: kotlinx.serialization.KSerializer<T>, o: Any?): T = json.decodeFromJsonElement(s, J.to(o ?: J.obj()))
    inline fun <reified T> encode(v: T): Map<String, Any?> {
        val el = json.encodeToJsonElement(serializer<T>(), v)
        @Suppress("UNCHECKED_CAST") return J.from(el) as MutableMap<String, Any?>
    }
}
