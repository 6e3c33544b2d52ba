/*
 * Bundles the optional settings and callbacks a list screen is drawn with into one value.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.Composable

/**
 * Every parameter has a default: writing is allowed, everything else is off, empty or unset, and
 * memberName answers null. Callers set only what a screen supports.
 */
class ListOptions(
    val canWrite: Boolean = true,
    val smart: ((String) -> MainListRules.Target)? = null,
    val onAddSmart: ((MainListRules.Target) -> Unit)? = null,
    val onAddSection: (() -> Unit)? = null,
    val onRestore: (() -> Unit)? = null,
    val shareLine: String? = null,
    val hideEmptySections: Boolean = false,
    val today: String? = null,
    val memberName: (Any?) -> String? = { null },
    val countOK: Boolean = false,
    val onAddCount: ((String) -> Unit)? = null,
    val onAddTimed: ((String) -> Unit)? = null,
    val pending: List<String> = emptyList(),
    val focus: Pair<String, Long>? = null,
    val onFocused: ((Pair<String, Long>, Map<String, Any?>) -> Unit)? = null,
    val head: ListHeadOps? = null,
    val help: (@Composable () -> Unit)? = null,
    val feed: (@Composable () -> Unit)? = null,
    val onWake: ((Map<String, Any?>) -> Unit)? = null,
    val onSnoozeChange: ((Map<String, Any?>) -> Unit)? = null,
)
