package com.obbetro.app

/** Applies the capability gates carried in the me data. */
fun applyCapabilities(meData: Map<String, Any?>?) { Caps.update(meData?.get("capabilities")) }
