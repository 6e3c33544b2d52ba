package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J
import java.util.ArrayList
import kotlinx.coroutines.CancellationException

// Saves the edited stop or adds a new one (also adding the chosen region to the trip), then closes, reloads and toasts.
internal suspend fun addStopSave(
    edit: RStop?, c: Ctx, body: MutableMap<String, Any?>, t: RTrip,
    close: () -> Unit, nm: String, reg: MutableState<String>, busy: MutableState<Boolean>,
) {
    try {
        if (edit != null) RoadApi.patchStop(c, edit.id, body) else {
            RoadApi.addStop(c, t.id, body)
            // Skips an empty or already-listed region, so the trip's region list never gains
            // duplicates.
            if (reg.value.isNotEmpty() && reg.value !in t.regions) RoadApi.saveTrip(c, t.id, J.obj("regions" to ArrayList(t.regions + reg.value)))
        }
        close(); RoadStore.reload(c)
        c.toast(if (edit != null) "Stop saved" else "Added $nm")
    } catch (e: Exception) {
        // Cancellation must reach the coroutine rather than be shown as an error toast.
        if (e is CancellationException) throw e
        busy.value = false; c.toast(c.errText(e))
    }
}
