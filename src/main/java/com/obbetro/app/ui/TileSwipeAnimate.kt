package com.obbetro.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec

// Settle `anim` to `to`.
internal suspend fun animateOffset(
    anim: Animatable<Float, AnimationVector1D>,
    to: Float,
    ease: TweenSpec<Float>,
) = anim.animateTo(to, ease)
