package com.obbetro.app.ui

/** A pill on a list row: its text, a style `kind` and an optional `icon`. */
data class RowTag(val text: String, val kind: String = "plain", val icon: String? = null)
