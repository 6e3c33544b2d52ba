package com.obbetro.app

import androidx.compose.runtime.MutableState
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o

/** Fetch each list of a trip, in trip order; lists that fail to load are skipped. */
internal suspend fun loadTripLists(activity: MainActivity, trip: Map<String, Any?>?, pages: MutableState<List<Map<String, Any?>>>) {
    // The lists sit on the nested trip object.
    val segments = a(o(trip?.get("trip"))?.get("lists"))
    // A missing lists array empties the pages, replacing any earlier ones.
    if (segments == null) { pages.value = emptyList(); return }
    // Entries without a readable id are dropped.
    val ids = segments.mapNotNull { long_(o(it)?.get("id")) }
    // A failed fetch is skipped so the rest still load; pages are assigned once, after all
    // fetches.
    pages.value = ids.mapNotNull { id -> runCatching { activity.app.repo.get("/api/lists/$id") }.getOrNull() }
}
