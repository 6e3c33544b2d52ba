/*
 * Builds the app's Material 3 type scale once. It copies the default `Typography` and sets the six
 * headline and title styles to semi-bold. Sizes and all body and label styles keep their defaults.
 */
package com.obbetro.app.ui

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontWeight

/** Type scale of the loop design: the default sizes with softer, semi-bold headings. */
object LoopType {
    /**
     * Inside `run`, each style is copied from its own default, so only its weight changes.
     */
    val typography: Typography = Typography().run {
        copy(
            headlineLarge = headlineLarge.copy(fontWeight = FontWeight.SemiBold),
            headlineMedium = headlineMedium.copy(fontWeight = FontWeight.SemiBold),
            headlineSmall = headlineSmall.copy(fontWeight = FontWeight.SemiBold),
            titleLarge = titleLarge.copy(fontWeight = FontWeight.SemiBold),
            titleMedium = titleMedium.copy(fontWeight = FontWeight.SemiBold),
            titleSmall = titleSmall.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}
