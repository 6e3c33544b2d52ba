package com.obbetro.app.ui

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer

/** Renders one PDF page at up to 2400px on its longest side (~200 DPI). */
private fun renderPage(pdf: PdfRenderer, i: Int): Bitmap {
    return pdf.openPage(i).use { page ->
        val scale = minOf(2400f / maxOf(page.width, page.height), 200f / 72f)
        val bmp = Bitmap.createBitmap(
            (page.width * scale).toInt().coerceAtLeast(1),
            (page.height * scale).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        // Fill white first so transparent page areas don't render as black.
        bmp.eraseColor(android.graphics.Color.WHITE)
        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        bmp
    }
}
