package com.obbetro.app.ui

import androidx.compose.runtime.Composable

/** Bundle of action callbacks for an item row and its action sheet.
 *  `tick`, `tomorrow` and `delete` are required; the optional callbacks
 *  default to null. */
class ItemOps(
    val tick: (Map<String, Any?>, Boolean) -> Unit,
    val tomorrow: (Map<String, Any?>) -> Unit,
    val delete: (Map<String, Any?>) -> Unit,
    val open: ((Map<String, Any?>) -> Unit)? = null,
    val move: ((Map<String, Any?>) -> Unit)? = null,
    val pin: ((Map<String, Any?>) -> Unit)? = null,
    val count: ((Map<String, Any?>) -> Unit)? = null,
    val swipe: ((Map<String, Any?>) -> Unit)? = null,
    val lock: ((Map<String, Any?>) -> Unit)? = null,
    /** Per-row swipe filter; defaults to every row. */
    val swipeIf: (ri: Map<String, Any?>) -> Boolean = { true },
    /** Label of the pin verb; defaults to "Pin". */
    val pinLabel: (ri: Map<String, Any?>) -> String = { "Pin" },
    /** The pin record behind a row; defaults to none. */
    val pinOf: (ri: Map<String, Any?>) -> Map<String, Any?>? = { null },
    val countBy: ((ri: Map<String, Any?>, delta: Int) -> Unit)? = null,
    /** Who the count is attributed to; defaults to nobody. */
    val countWho: (ri: Map<String, Any?>) -> String? = { null },
    val tickOr: ((ri: Map<String, Any?>, to: Boolean, after: () -> Unit) -> Unit)? = null,
    val addedBy: ((ri: Map<String, Any?>) -> Map<String, Any?>?)? = null,
    val planRow: (@Composable (ri: Map<String, Any?>) -> Unit)? = null,
)
