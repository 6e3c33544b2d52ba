/*
 * Hands out this activity's back as a callback bound to it.
 */
package com.obbetro.app

internal fun MainActivity.searchBackAction(): () -> Unit = ::back
