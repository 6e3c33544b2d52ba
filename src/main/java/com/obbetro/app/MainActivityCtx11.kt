/*
 * Hands out the activity's refresh as a function value bound to this instance.
 */
package com.obbetro.app

internal val MainActivity.refreshRef: () -> Unit get() = this::refresh
