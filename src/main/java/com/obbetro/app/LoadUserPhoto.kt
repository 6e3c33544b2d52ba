/*
 * Fetches a user's photo synchronously on the calling thread and decodes it into a Compose bitmap.
 * It returns null on a non-success response, a missing body or undecodable bytes.
 */
package com.obbetro.app

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import okhttp3.Request

internal fun MainActivity.loadUserPhoto(uid: Long?): ImageBitmap? {
    val req = app.api.headers(Request.Builder().url("${app.api.base}/api/users/$uid/photo"))
        .build()
    app.api.http.newCall(req).execute().use { r ->
        if (!r.isSuccessful) return null
        val bytes = r.body?.bytes() ?: return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }
}
