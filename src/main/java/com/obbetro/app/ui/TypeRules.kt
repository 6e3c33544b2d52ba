/*
 * Defines the known list-type feature keys, the preset feature sets and their display labels, and
 * clean() cuts any feature collection down to known keys.
 */
package com.obbetro.app.ui

/** Feature lists, presets and labels for list types. */
object TypeRules {
    val FEATURES = listOf("sections", "qty", "steps", "links", "due", "repeat", "assign", "shop", "stars", "keepdone")
    val PRESETS = mapOf(
        "grocery" to listOf("sections", "qty", "links", "shop"),
        "todo" to listOf("sections", "steps", "links", "due", "assign"),
        "chores" to listOf("repeat", "assign", "stars", "keepdone"),
        "blank" to listOf<String>(),
    )
    /**
     * An unknown key falls through and is shown as the key itself.
     */
    fun featureLabel(f: String) = when (f) {
        "sections" -> "Sections"; "qty" -> "Amounts"; "steps" -> "Steps"; "links" -> "Links"
        "due" -> "Dates and Times"; "repeat" -> "Repeats"; "assign" -> "Who's Doing it"
        "shop" -> "Shopping Trips"; "stars" -> "Stars for Kids"; "keepdone" -> "Keep Done Items"; else -> f
    }
    fun iconLabel(i: String) = i.replaceFirstChar { it.uppercase() }
    /**
     * The result follows FEATURES order and drops unknown and duplicate keys, so
     * ["due","x","qty","due"] becomes ["qty","due"].
     */
    fun clean(fs: Collection<String>) = FEATURES.filter { fs.contains(it) }
}
