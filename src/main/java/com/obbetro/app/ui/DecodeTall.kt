/*
 * Decodes the rows from s.top to s.bottom, across the first w columns, as one bitmap.
 */
package com.obbetro.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect

import com.obbetro.app.ScanParser

private fun decodeTall(
    dec: BitmapRegionDecoder,
    s: ScanParser.Slice,
    w: Int,
    sample: Int,
): Bitmap = dec.decodeRegion(
    Rect(0, s.top, w, s.bottom),
    BitmapFactory.Options().apply {
        // Sample 4 turns 800 rows into about 200.
        inSampleSize = sample
        inPreferredConfig = Bitmap.Config.ARGB_8888
    },
)
