/*
 * Internal helpers forwarding floor, abs, max, min and pow to java.lang.Math for Int and Double.
 */
package com.obbetro.shared

// Thin wrappers over java.lang.Math
internal object Math {
    fun floor(x: Double): Double = java.lang.Math.floor(x)
    fun abs(x: Double): Double = java.lang.Math.abs(x)
    /**
     * abs(Int.MIN_VALUE) overflows and returns Int.MIN_VALUE, as java.lang.Math does.
     */
    fun abs(x: Int): Int = java.lang.Math.abs(x)
    fun max(a: Int, b: Int): Int = java.lang.Math.max(a, b)
    fun max(a: Double, b: Double): Double = java.lang.Math.max(a, b)
    fun min(a: Int, b: Int): Int = java.lang.Math.min(a, b)
    fun min(a: Double, b: Double): Double = java.lang.Math.min(a, b)
    fun pow(a: Double, b: Double): Double = java.lang.Math.pow(a, b)
}
