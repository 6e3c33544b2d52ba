package com.obbetro.app

/**
 * Turns a Throwable into display text using this activity's errText.
 */
private val MainActivity.errTextRef: (Throwable) -> String get() = this::errText
