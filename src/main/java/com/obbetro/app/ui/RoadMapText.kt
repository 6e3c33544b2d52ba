package com.obbetro.app.ui

/** Parses the bundled road map text assets (US states and world countries). */
object RoadMapText {

    data class UsMeta(val w: Double, val h: Double, val lng0: Double, val lat1: Double, val k: Double, val c: Double)
    /** code/id, name, SVG path d, for states OR countries. [alpha2] is the country's alpha-2 code (world rows only). */
    data class Row(val code: String, val name: String, val d: String, val alpha2: String = "")

    fun parseUs(text: String): Pair<UsMeta, List<Row>> {
        val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        require(lines.isNotEmpty()) { "empty road-us asset" }
        val head = lines[0].split(' ').map { it.toDouble() }
        require(head.size == 6) { "bad road-us header" }
        val meta = UsMeta(head[0], head[1], head[2], head[3], head[4], head[5])
        val states = lines.drop(1).mapNotNull { line ->
            val p = line.split(' ')
            if (p.size < 3) null else Row(p[0], p[1], p[2])
        }
        return meta to states
    }

    fun parseWorld(text: String): List<Row> =
        text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.mapNotNull { line ->
            val p = line.split(' ')
            if (p.size < 3) null
            else Row(code = p[0], name = p[1], d = p[2], alpha2 = if (p.size > 3) p[3].uppercase() else "")
        }.toList()

    /** Lat/lng -> x,y in the US map's coordinate space, using the header's projection parameters. */
    fun project(m: UsMeta, lat: Double, lng: Double): DoubleArray =
        doubleArrayOf((lng - m.lng0) * m.c * m.k, (m.lat1 - lat) * m.k)
}
