/*
 * Reports page index i one-based, so i=0 of 5 reads 1/5.
 */
package com.obbetro.app.ui

private fun reportPdfProgress(progress: (Int, Int) -> Unit, i: Int, pages: Int) {
    progress(i + 1, pages)
}
