/*
 * Hands out this activity's toast as a callback taking one String.
 */
package com.obbetro.app

internal fun MainActivity.templatesToastAction(): (String) -> Unit = this::toast
