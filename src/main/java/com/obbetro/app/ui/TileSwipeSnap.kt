package com.obbetro.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Sync `anim` to the offset currently shown.
internal suspend fun snapOffset(anim: Animatable<Float, AnimationVector1D>, shown: Float) =
    anim.snapTo(shown)
