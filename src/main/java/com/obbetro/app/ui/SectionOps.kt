package com.obbetro.app.ui

/** Actions available on a list section; null actions are not offered. */
class SectionOps(
    val rename: (LMap) -> Unit,
    val delete: (LMap) -> Unit,
    val move: (LMap, Int) -> Unit,
    val clear: (LMap) -> Unit,
    val order: ((LMap) -> Unit)? = null,
    val moveSections: Boolean = true,
    val date: ((LMap) -> Unit)? = null,
    val top: ((LMap) -> Unit)? = null,
    val pin: ((LMap) -> Unit)? = null,
    /** Whether the section is currently pinned. */
    val pinned: (LMap) -> Boolean = { false },
)
