package com.obbetro.app

import com.obbetro.app.ui.TripText
import com.obbetro.shared.QuickParse
import com.obbetro.shared.idEq
import java.util.TimeZone

// Add a quick-parsed item to the list. If the trip's shopper is someone
// else, show a note naming who added it. Your own adds stay silent.
internal suspend fun shopAddItemAndNotify(context: MainActivity, lid: Long, t: String, shopper: Any?, who: String, tt: Map<String, Any?>?) {
    val trip = tt
    // The item text is parsed against the device's current time zone id, so the same text can
    // parse differently elsewhere.
    val body = QuickParse.body(t, "grocery", TimeZone.getDefault().id)
    context.w("POST", "/api/lists/$lid/items", body)
    // The note runs only after the POST call returns.
    if (!idEq(shopper, context.me)) {
        // The toast wording depends on whether the trip has already ended.
        val kindName = TripText.toast(who, trip?.get("ended_at") != null)
        context.note(kindName)
    }
}
