/*
 * Hands out the activity's back action as a function value bound to this instance.
 */
package com.obbetro.app

internal val MainActivity.backRef: () -> Unit get() = this::back
