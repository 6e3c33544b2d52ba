package com.obbetro.app

import com.obbetro.shared.J

/** Re-show dismissed help tips. */
suspend fun MainActivity.resetHelp() {
    // The note below shows only if this call returns without throwing.
    w("POST", "/api/help/reset", J.obj())
    note("Tips will show again on each list")
}
