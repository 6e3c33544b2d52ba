package com.obbetro.app

import com.obbetro.app.ui.HomeLayout

// Applies the given home layout again.
internal suspend fun MainActivity.saveLayout(prev: HomeLayout, uid: Long?, homeCap: Boolean) {
    // Passes prev straight through, so the earlier layout is what gets applied.
    apply(uid, homeCap, prev)
}
