/*
 * Immutable record with key k; kind defaults to "adult", age and userId may be null.
 */
package com.obbetro.app.ui

data class RTraveller(val k: String, val name: String, val kind: String = "adult", val age: Int? = null, val userId: Long? = null)
