package com.obbetro.app.ui

import com.obbetro.shared.long_

/** Flattened row of the folder/page hierarchy. */
data class TreeRow(
    val folder: Map<String, Any?>?,
    val page: Map<String, Any?>?,
    val depth: Int,
    val count: Int = 0,
    val hasKids: Boolean = false,
    val open: Boolean = false,
    val emptyIn: Long? = null,
) { val id: Long? get() = long_((folder ?: page)?.get("id")) }
