package com.obbetro.app.ui

import android.content.Context

/*
 * Airport and airline lookup for free-text autocomplete. The data lives in the app assets
 * (travel-airports.txt / travel-airlines.txt) and is loaded once by load(). Queries match by prefix and
 * substring and return at most 8 rows.
 *
 * Row: value (code submitted in the criterion), label, sub (second line).
 */
object TravelData {

    data class Row(
        val value: String,
        val label: String,
        /** Second line shown under the label; may be null. */
        val sub: String?
    )

    data class Airport(
        val iata: String,
        val city: String,
        val name: String,
        val cc: String,
        val tz: String
    )

    data class Airline(
        val iata: String,
        val name: String
    )

    /*
     * The lists are @Volatile and airportList is written last, so a concurrent caller sees either null or the
     * complete maps built before it.
     */
    @Volatile private var airportList: List<Airport>? = null
    @Volatile private var airlineList: List<Airline>? = null
    var byIata: Map<String, Airport> = emptyMap()
        private set
    var byCode: Map<String, Airline> = emptyMap()
        private set

    /**
     * Load the airport + airline assets once. Returns true when loaded (or already loaded), false on failure.
     */
    fun load(ctx: Context): Boolean {
        if (airportList != null) return true
        return runCatching {
            val ports = ctx.assets.open("travel-airports.txt").bufferedReader().useLines { lines ->
                lines.filter { it.isNotBlank() }.map { line ->
                    val p = line.split(*charArrayOf('|'))
                    Airport(p[0], p.getOrElse(1) { "" }, p.getOrElse(2) { "" }, p.getOrElse(3) { "" }, p.getOrElse(4) { "" })
                }.toList()
            }
            val airs = ctx.assets.open("travel-airlines.txt").bufferedReader().useLines { lines ->
                lines.filter { it.isNotBlank() }.map { line ->
                    val p = line.split(*charArrayOf('|'))
                    Airline(p[0], p.getOrElse(1) { "" })
                }.toList()
            }
            byIata = ports.associateBy { it.iata }
            byCode = airs.associateBy { it.iata }
            // airportList is set last: it is the "loaded" flag readers check.
            airlineList = airs
            airportList = ports
        }.isSuccess
    }

    val ready: Boolean get() = airportList != null
    /** A port's timezone, or null when unknown or empty. */
    fun tzOf(iata: String): String? = byIata[iata]?.tz?.ifEmpty { null }

    /**
     * A port's city label. Empty string when unknown — callers must guard before using it.
     */
    fun cityOf(iata: String): String = byIata[iata]?.city ?: ""

    /** Airport rows for an origin/destination free-text query, max 8. */
    fun airports(q: String): List<Row> {
        val ports = airportList ?: return emptyList()
        val s = q.trim().lowercase()
        if (s.isEmpty()) return emptyList()
        val out = LinkedHashMap<String, Airport>()
        byIata[s.uppercase()]?.let { out[it.iata] = it }
        for (a in ports) {
            if (out.size >= 8) break
            if (a.iata.lowercase().startsWith(s) || a.city.lowercase().startsWith(s)) out.putIfAbsent(a.iata, a)
        }
        for (a in ports) {
            if (out.size >= 8) break
            if (a.name.lowercase().contains(s) || a.city.lowercase().contains(s) || TravelCore.countryName(a.cc).lowercase().startsWith(s)) out.putIfAbsent(a.iata, a)
        }
        return out.values.take(8).map { a -> Row(a.iata, a.iata + " · " + a.city.ifEmpty { a.name }, "${a.name}, ${TravelCore.countryName(a.cc)}") }
    }

    /** Airline rows for an airline free-text query, max 8. */
    fun airlines(q: String): List<Row> {
        val airs = airlineList ?: return emptyList()
        val s = q.trim().lowercase()
        if (s.isEmpty()) return emptyList()
        val exact = airs.filter { it.iata.lowercase() == s || it.name.lowercase().startsWith(s) }
        val rest = airs.filter { it !in exact && it.name.lowercase().contains(s) }
        return (exact + rest).take(8).map { Row(it.name, it.name, it.iata) }
    }
}
