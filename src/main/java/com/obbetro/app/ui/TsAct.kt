package com.obbetro.app.ui

/** One menu action. */
class TsAct(
    val label: String,
    val tag: String? = null,
    val danger: Boolean = false,
    val onClick: () -> Unit,
)
