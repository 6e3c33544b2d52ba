package com.obbetro.app.ui

/** A JSON object as the screens read it. */
typealias LMap = Map<String, Any?>

/** A JSON array of objects. */
typealias LLst = List<Map<String, Any?>>
