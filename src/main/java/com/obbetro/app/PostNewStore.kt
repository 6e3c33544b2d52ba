/*
 * Posts the StoreSuggest.newStore body for name and here to /api/stores.
 */
package com.obbetro.app

import com.obbetro.app.ui.StoreSuggest

internal suspend fun MainActivity.postNewStore(name: String, here: Pair<Double, Double>?) {
    w("POST", "/api/stores", StoreSuggest.newStore(name, here))
}
