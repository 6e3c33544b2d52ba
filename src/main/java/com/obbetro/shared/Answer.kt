package com.obbetro.shared

/** Javob: status kodi va ma'lumotlar map'i. */
data class Answer(val status: Int, val data: MutableMap<String, Any?>?) {
    /**
     * Any 2xx status counts as success, e.g. 204 with null data.
     */
    val ok get() = status in 200..299
}
