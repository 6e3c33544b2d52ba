/*
 * Serializable answer with two flags, each defaulting to false when missing.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

@Serializable
data class PushDeviceAnswer(val ok: Boolean = false, val configured: Boolean = false)
