package com.obbetro.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Parses travel emails and screenshots into flight legs on-device, through TravelParse.
 */
object TravelEmail {
    /** A parsed result waiting to be confirmed for the list [listId]. */
    class Pending(val listId: Long, val r: TravelParse.Result)

    /** The result currently awaiting confirmation, or null. */
    val pending = mutableStateOf<Pending?>(null)

    /** Test seam: a single stubbed screenshot URI. @Volatile so a write from the test thread is
     *  seen by the reading coroutine. */
    @Volatile
    internal var stubUri: Uri? = null

    /** Test seam, batch form: stubbed screenshot URIs. Takes precedence over [stubUri]. */
    @Volatile
    internal var stubList: List<Uri>? = null

    /** The stubbed batch when one is set, otherwise the single stubbed URI (if any). */
    internal val stubUris: List<Uri> get() = stubList ?: listOfNotNull(stubUri)

    /** Most screenshots read in one batch; extra ones are ignored. */
    const val MAX_SHOTS = 5

    /**
     * Reads up to [MAX_SHOTS] screenshots (status bar stripped from the recognized text) and parses
     * the combined text. Null when the photos can't be read, no text was found, or no flights were
     * found.
     */
    suspend fun readShots(ctx: Context, uris: List<Uri>): TravelParse.Result? {
        // Any exception while reading the photos becomes null here instead of propagating.
        val words = runCatching {
            // Only the first MAX_SHOTS URIs, in the given order, are read; the rest are dropped.
            ScanPhoto.readMany(ctx, uris.take(MAX_SHOTS), TravelParse::stripStatusBar)
        }.getOrNull()
        // Empty or whitespace-only text returns early, so parsing never runs on it.
        if (words.isNullOrBlank()) return null
        return read(ctx, words)
    }

    /** On-device parse of [text], together with [html] when it is present. Null when parsing fails
     *  or finds no flight. Pure string work → Default dispatcher. */
    suspend fun read(ctx: android.content.Context, text: String, html: String? = null): TravelParse.Result? {
        val r = withContext(Dispatchers.Default) {
            runCatching {
                val index = TravelParse.load(ctx.applicationContext)
                // A blank html is treated like a missing one and only the text is parsed.
                if (html.isNullOrBlank()) TravelParse.parse(text, opts(), index)
                else TravelParse.parseParts(text, html, opts(), index)
            }.getOrNull()
        }
        // A result with found false is turned into null, so callers see the same null for a parse
        // that failed and one that found no flight.
        return r?.takeIf { it.found }
    }

    /**
     * Today's date and the default locale tag, such as "en-US", are read fresh on every call.
     */
    fun opts() = TravelParse.Opts(TravelParse.todayIso(), java.util.Locale.getDefault().toLanguageTag())

    /** User-facing messages for when no flights were found. */
    const val NO_FLIGHTS = "No flights found in that text. Copy the whole email (with the flight numbers and airports) and try again, or use + Add Trip."
    const val NO_FLIGHTS_SHOT = "No flights found in that screenshot. Try one that shows the flight numbers and airports, or paste the email."
}
