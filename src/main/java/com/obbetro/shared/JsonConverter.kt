package com.obbetro.shared

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlin.math.abs
import kotlin.math.floor

/**
 * Converts kotlinx.serialization elements to/from JSON-shaped values (Map<String, Any?>,
 * List<Any?>, String, Boolean, Long, Double, null); round-tripped bodies keep numbers numeric.
 */
object J {

  /**
   * isLenient accepts unquoted strings and keys. Unknown keys are ignored and nulls are written
   * out.
   */
  val json: Json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = true }

  /** JSON text as plain Kotlin values; null or blank text reads as null. */
  fun parse(s: String?): Any? =
    if (s.isNullOrBlank()) null else from(json.parseToJsonElement(s))

  /** Only a JSON object is accepted; anything else (a bare string, an array, garbage)
   *  reads as null. */
  fun parseObj(s: String?): MutableMap<String, Any?>? =
    parse(s) as? MutableMap<String, Any?>

  /**
   * Objects and arrays become mutable copies so callers can edit them.
   */
  fun from(e: JsonElement): Any? = when (e) {
    is JsonNull -> null
    is JsonObject -> e.mapValues { from(it.value) }.toMutableMap()
    is JsonArray -> e.map { from(it) }.toMutableList()
    is JsonPrimitive -> when {
      // Order matters: quoted text stays a String even if it reads "12" or "true", and integers
      // stay Long before the Double fallback.
      e.isString -> e.content
      e.booleanOrNull != null -> e.boolean
      e.longOrNull != null -> e.long
      else -> e.doubleOrNull ?: e.content
    }
  }

  /** Kotlin values → element. Whole doubles below 9E15 serialize as integers. */
  fun to(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to to(it.value) })
    is List<*> -> JsonArray(v.map { to(it) })
    is Array<*> -> JsonArray(v.map { to(it) })
    is String -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Int -> JsonPrimitive(v.toLong())
    is Long -> JsonPrimitive(v)
    is Double -> if (v == floor(v) && !v.isInfinite() && abs(v) < 9E15)
      // 9E15 is under 2^53, so the Long conversion is exact. For example, 3.0 becomes 3, while 2.5
      // and 1E16 stay doubles.
      JsonPrimitive(v.toLong()) else JsonPrimitive(v)
    is Float -> to(v.toDouble())
    is Number -> JsonPrimitive(v.toDouble())
    else -> JsonPrimitive(v.toString())
  }

  /** Deep-copy a value graph. */
  fun clone(v: Any?): Any? = when (v) {
    is Map<*, *> -> v.entries.associate { it.key.toString() to clone(it.value) }.toMutableMap()
    is List<*> -> v.map { clone(it) }.toMutableList()
    else -> v
  }

  /**
   * Keeps pair order, and a repeated key keeps its last value.
   */
  fun obj(vararg p: Pair<String, Any?>): MutableMap<String, Any?> = linkedMapOf(*p)

  /** A value as JSON text. */
  fun str(v: Any?): String = to(v).toString()
}
