/*
 * Callable object that, when invoked, puts its captured template into the using state.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

internal class TemplatesScreenUsingAction8(
    private val t: Map<String, Any?>,
    private val using: MutableState<Map<String, Any?>?>,
) : () -> Unit {
    override operator fun invoke() { using.value = t }
}
