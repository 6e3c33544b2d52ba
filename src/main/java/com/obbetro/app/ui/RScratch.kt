/*
 * Pairs a code and display name with whether it was visited.
 */
package com.obbetro.app.ui

data class RScratch(val code: String, val name: String, val visited: Boolean)
