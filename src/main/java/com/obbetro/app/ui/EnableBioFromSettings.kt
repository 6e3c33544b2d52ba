package com.obbetro.app.ui

import androidx.compose.runtime.MutableIntState
import com.obbetro.app.Vault

// turn on fingerprint unlock for this phone, from the settings screen. any
// failure counts as "not enabled". on success the bio ver is bumped so the
// screen re-reads the change and shows the on state.
suspend fun enableBioFromSettings(c: Ctx, v: Vault, known: String, bioVer: MutableIntState) {
    val ok = runCatching { v.enableBio(c.activity, known) }.getOrDefault(false)
    // An exception and a false reply both leave bio ver alone, so the screen keeps showing off.
    if (ok) { bioVer.intValue++; c.note("Fingerprint unlock is on for this phone") }
}
