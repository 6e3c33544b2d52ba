package com.obbetro.app.ui

/** One settle-up entry — {from,to,amt}. */
data class RSettle(val from: String, val to: String, val amt: Long)
