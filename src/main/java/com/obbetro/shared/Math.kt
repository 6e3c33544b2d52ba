package com.obbetro.shared

// Thin wrappers over java.lang.Math
internal object Math {
    /**
     * Rounds toward negative infinity, so floor(-1.5) gives -2.0, not -1.0.
     */
    fun floor(x: Double): Double = java.lang.Math.floor(x)
    fun abs(x: Double): Double = java.lang.Math.abs(x)
}
