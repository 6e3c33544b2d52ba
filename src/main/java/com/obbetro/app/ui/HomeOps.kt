package com.obbetro.app.ui

/** Bundle of action callbacks for the Home grid, passed to the Home
 *  composable as a single typed object. Everything after `openPin` is
 *  optional: the callbacks default to null and `onSwiped` to a no-op. */
class HomeOps(
    val open: (Long) -> Unit,
    val pin: (Map<String, Any>, Boolean) -> Unit,
    val hide: (Map<String, Any>) -> Unit,
    val move: (Map<String, Any>, Int) -> Unit,
    val openPin: (Map<String, Any>) -> Unit,
    val pinOrder: ((List<Any>) -> Unit)? = null,
    val order: ((List<Any>) -> Unit)? = null,
    val act: ((Map<String, Any>, String) -> Unit)? = null,
    val badge: ((Map<String, Any>, Boolean) -> Unit)? = null,
    val unpin: ((Map<String, Any>) -> Unit)? = null,
    val userKind: String? = null,
    val onSwiped: () -> Unit = {},
)
