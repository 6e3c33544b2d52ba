package com.obbetro.app.ui

import com.obbetro.shared.J

// --------------- API body encoding ---------------

fun RTrip.body(): Map<String, Any?> = J.obj(
    "name" to name, "emoji" to emoji, "start_day" to startDay, "end_day" to endDay,
    "car" to car, "car_range" to carRange,
    "travellers" to ArrayList(travellers.map { J.obj("k" to it.k, "name" to it.name, "kind" to it.kind, "age" to it.age, "user_id" to it.userId) }),
    "budget" to budget, "cats" to LinkedHashMap(cats), "regions" to ArrayList(regions), "goals" to LinkedHashMap(goals), "list_id" to listId,
)

fun RStop.body(): Map<String, Any?> = J.obj(
    "region" to region, "kind" to kind, "name" to name, "day" to day, "at_time" to atTime,
    "lat" to lat, "lng" to lng, "note" to note, "link" to link, "ord" to ord, "planned" to planned,
    "details" to J.obj("people" to ArrayList(people), "note" to detailNote).also {
        // Star is written only when set, so an unstarred stop's details carry no `star` key at all
        // rather than false.
        if (star) it["star"] = true
    },
)
