/*
 * Suspends while RoadApi restores the given memory by its id.
 */
package com.obbetro.app.ui

internal suspend fun restoreMemoryAction(c: Ctx, m: RMemory) {
    RoadApi.restoreMemory(c, m.id)
}
