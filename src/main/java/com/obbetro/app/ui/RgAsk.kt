package com.obbetro.app.ui

/** An ask: title and body plus the ids it covers. */
internal data class RgAsk(val title: String, val body: String, val ids: List<Long>)
