package com.obbetro.app

import com.obbetro.app.ui.CdStore
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.Design

// Loads the local countdown store when countdowns are enabled.
// Failures are ignored.
suspend fun loadCountdowns(ctx: Ctx) { if (!Design.countdowns) return
    // Swallows anything CdStore.load throws, so a failed load never reaches callers.
    runCatching { CdStore.load(ctx) }
}
