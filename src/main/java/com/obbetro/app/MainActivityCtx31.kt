/*
 * Hands out the activity's toast as a one-string-argument function bound to this instance.
 */
package com.obbetro.app

internal val MainActivity.toastRef: (String) -> Unit get() = this::toast
