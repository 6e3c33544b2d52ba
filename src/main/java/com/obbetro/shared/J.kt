package com.obbetro.shared

/**
 * Helpers for loosely typed JSON values, where numbers may arrive as strings,
 * flags as numbers, and nested objects as untyped maps and lists.
 */

/** Resolve a numeric value stored as a number, boolean, or string. */
fun Any?.num(): Double? = when (this) {
    null -> null
    is Number -> toDouble()
    is Boolean -> if (this) 1.0 else 0.0
    is String -> trim().toDoubleOrNull()
    else -> null
}

/** Integral view of [num] for IDs and counts. */
fun Any?.long(): Long? = num()?.takeIf { !it.isNaN() }?.toLong()

/** JS-truthiness for flags that arrive as booleans, 0/1, or absent. */
fun Any?.truthy(): Boolean = when (this) {
    // Strings "0" and "false" count as true, since only emptiness is tested.
    null -> false
    is Boolean -> this
    is Number -> toDouble() != 0.0 && !toDouble().isNaN()
    is String -> isNotEmpty()
    else -> true
}

/** This value as a mutable map, or null if it is not one. */
fun Any?.o(): MutableMap<String, Any>? {
    if (this is MutableMap<*, *>) {
        // Keys and values go unchecked, so a wrong entry fails only where it is read.
        @Suppress("UNCHECKED_CAST")
        return this as MutableMap<String, Any>
    }
    return null
}

/** This value as a mutable list, or null if it is not one. */
fun Any?.a(): MutableList<Any>? {
    if (this is MutableList<*>) {
        @Suppress("UNCHECKED_CAST")
        return this as MutableList<Any>
    }
    return null
}

fun Any?.s(): String? = this as? String

// The same helpers called as plain functions, as in s(x) or long_(x).
@JvmName("numOf") fun num(v: Any?): Double? = v.num()
@JvmName("longOf") fun long(v: Any?): Long? = v.long()
fun long_(v: Any?): Long? = v.long()
@JvmName("longOfThis") fun Any?.long_(): Long? = long()
@JvmName("truthyOf") fun truthy(v: Any?): Boolean = v.truthy()
@Suppress("UNCHECKED_CAST")
@JvmName("oOf") fun o(v: Any?): MutableMap<String, Any?>? = v as? MutableMap<String, Any?>
@Suppress("UNCHECKED_CAST")
@JvmName("aOf") fun a(v: Any?): MutableList<Any?>? = v as? MutableList<Any?>
@JvmName("sOf") fun s(v: Any?): String? = v.s()

/** This value as a list, or null if it is not one. */
fun listOrNull(v: Any?): List<Any?>? = v as? List<Any?>

/** ID equality across the number/string split: "12345" matches 12345. */
fun idEq(a: Any?, b: Any?): Boolean {
    // Null matches nothing, not even another null.
    if (a == null || b == null) return false
    if (a == b) return true
    val at = a.long()
    val bt = b.long()
    // Without the null check, two non-numeric values would match; truncation makes "12.9" match
    // 12.
    return at != null && at == bt
}
