package com.obbetro.app

import android.content.Context
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.obbetro.app.data.SyncKick
import com.obbetro.shared.J

/**
 * The tick button on the home screen. Queue the write, redraw, kick the worker.
 */
class TickAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        // Without an item id, nothing is queued, redrawn or kicked.
        val id = parameters[ItemKey] ?: run {
            Log.w("AtWidget", "tick without an item id"); return
        }
        // Throws ClassCastException if the application class is not AtApp.
        val app = context.applicationContext as AtApp
        try {
            app.repo.write(
                "PATCH", "/api/items/$id",
                J.obj("checked" to true), true,
            )
            Log.i("AtWidget", "tick $id queued")
        } catch (e: Throwable) {
            // Don't kill the receiver. The widget redraws either way.
            Log.w("AtWidget", "tick $id failed", e)
        }
        // Redraw and kick run even when the write threw.
        Widgets.redraw(context)
        SyncKick.kick()
    }
}
