package com.obbetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.Screen

/** Start a shopping trip. */
@Composable
internal fun MainActivity.StartTripRoute(c: Ctx) { Missing(Screen.StartTrip) }

/** Shop: a running trip. */
@Composable
internal fun MainActivity.ShopRoute(c: Ctx, tripId: Long) { Missing(Screen.Shop(tripId)) }
