/*
 * Callable object that, when invoked, stores its captured template in the deleting state.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

private class TemplatesScreenDeletingAction6(
    private val t: Map<String, Any?>,
    private val deleting: MutableState<Map<String, Any?>?>,
) : () -> Unit {
    override operator fun invoke() { deleting.value = t }
}
