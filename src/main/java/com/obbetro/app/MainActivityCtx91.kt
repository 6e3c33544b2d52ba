/*
 * Hands out the activity's error-to-text conversion as a function bound to this instance.
 */
package com.obbetro.app

internal val MainActivity.errTextRef: (Throwable) -> String get() = this::errText
