package com.obbetro.app.ui

/** Header actions for a list screen. */
class ListHeadOps(
    val canRename: Boolean,
    val onRename: (String) -> Unit,
    val onShared: (() -> Unit)?,
    val pinned: Boolean,
    val onPin: (() -> Unit)?,
)
