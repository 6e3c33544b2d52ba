package com.obbetro.app.ui

import com.obbetro.app.Sfx

// Plays the tick sound, then ticks the item.
class TickAction(
    private val ops: ItemOps,
    private val item: Map<String, Any?>
) : () -> Unit {
    override fun invoke() {
        // The sound plays first, so it still sounds if tick throws.
        Sfx.tick()
        ops.tick(item, true)
    }
}
