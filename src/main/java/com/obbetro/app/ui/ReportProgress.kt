/*
 * Reports item index i one-based against uris.size: i=2 of 3 reads 3/3.
 */
package com.obbetro.app.ui

import android.net.Uri

private fun reportProgress(progress: (Int, Int) -> Unit, i: Int, uris: List<Uri>) {
    progress(i + 1, uris.size)
}
