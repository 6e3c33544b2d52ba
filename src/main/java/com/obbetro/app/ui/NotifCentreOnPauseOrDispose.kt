/*
 * Gives a lifecycle resume/pause effect its cleanup result; on pause or dispose it only casts the
 * held scope to LifecycleOwner.
 */
package com.obbetro.app.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class NotifCentreOnPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on pause or dispose; the cast's value is thrown away, so nothing else happens.
     */
    override fun runPauseOrOnDisposeEffect() {
        (scope as LifecycleOwner)
    }
}
