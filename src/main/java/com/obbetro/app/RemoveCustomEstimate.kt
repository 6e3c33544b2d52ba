package com.obbetro.app

// Drop one custom-duration quick-pick and say so.
suspend fun MainActivity.removeCustomEstimate(m: Int) {
    // m is the path key, so each call removes one pick.
    w("DELETE", "/api/est-prefs/custom/$m")
    note("Removed ${fmtMin(m.toLong())}")
}
