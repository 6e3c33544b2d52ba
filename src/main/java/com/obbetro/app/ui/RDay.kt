package com.obbetro.app.ui

/** One day's numbers. */
data class RDay(val day: String, val n: Int, val stops: Int, val done: Int, val miles: Long, val spent: Long)
