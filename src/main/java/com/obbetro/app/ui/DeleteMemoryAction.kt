/*
 * Suspends while RoadApi deletes the given memory by its id.
 */
package com.obbetro.app.ui

internal suspend fun deleteMemoryAction(c: Ctx, m: RMemory) {
    RoadApi.deleteMemory(c, m.id)
}
