package com.obbetro.app.ui

/** The active trip session's hint and start/stop actions. */
internal class ShopUi(
    val hint: Pair<String, Boolean>?,
    val start: () -> Unit, val stop: () -> Unit,
)
