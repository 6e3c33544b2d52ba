package com.obbetro.app.ui

/** A JSON object as the list rules read it. */
typealias JsonMap = Map<String, Any?>

/** A JSON object (the pin, routine, counter and upcoming rules' name for it). */
typealias Json = Map<String, Any?>
