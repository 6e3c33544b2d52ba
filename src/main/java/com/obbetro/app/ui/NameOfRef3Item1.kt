/*
 * Singleton function object that hands its map to nameOf, usable as a (Map) -> String.
 */
package com.obbetro.app.ui

object NameOfRef3Item1 : (Map<String, Any?>) -> String {
    override fun invoke(map: Map<String, Any?>): String = nameOf(map)
}
