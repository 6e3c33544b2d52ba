package com.obbetro.app

/** Delete a user's profile photo. */
suspend fun MainActivity.deletePhoto(uid: Long?) {
    // The note below shows only if this call returns without throwing.
    w("DELETE", "/api/users/$uid/photo")
    note("Photo removed")
}
