/*
 * Opens a trip by id by delegating straight to RoadStore.open.
 */
package com.obbetro.app.ui

suspend fun openRoadTrip(c: Ctx, id: Long) { RoadStore.open(c, id) }
