/*
 * Reads at most 200000 UTF-8 characters of a text file into a String.
 */
package com.obbetro.app.ui

import android.content.Context
import android.net.Uri

private fun readFile(ctx: Context, uri: Uri): String {
    val cap = 200000
    return ctx.contentResolver.openInputStream(uri)!!.use { input ->
        val buf = CharArray(cap)
        val reader = java.io.InputStreamReader(input, Charsets.UTF_8)
        var total = 0
        // read may return fewer characters than asked, so loop until the buffer fills or the
        // stream ends.
        while (total < buf.size) {
            val n = reader.read(buf, total, buf.size - total)
            if (n < 0) break
            total += n
        }
        // Drop a leading byte order mark.
        String(buf, 0, total).removePrefix("\ufeff")
    }
}
