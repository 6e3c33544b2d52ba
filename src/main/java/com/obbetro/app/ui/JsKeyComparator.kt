package com.obbetro.app.ui

/** Orders numeric string keys by their numeric value, ascending. */
class JsKeyComparator : Comparator<String> {
    /**
     * Keys that are not numeric, or too large, throw NumberFormatException; "10" sorts after "9".
     */
    override fun compare(
        a: String,
        b: String,
    ): Int = compareValues(a.toLong(), b.toLong())
}
