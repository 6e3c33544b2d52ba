package com.obbetro.app.ui

/** A category: its id, name and icon. */
data class RCat(val id: String, val n: String, val ic: String)
