/*
 * Holds one user's identity, appearance, quiet-hours and notification settings as a read-only
 * value that kotlinx.serialization can encode and decode.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a field still succeeds: remind_lead
 * becomes 10, sounds and both notify flags become true, other flags false, id 0, and the rest
 * null.
 */
@Serializable
data class User(
    val id: Long = 0,
    val display_name: String? = null,
    val full_name: String? = null,
    val kind: String? = null,
    val is_parent: Boolean = false,
    val color: String? = null,
    val photo_v: Long? = null,
    val email: String? = null,
    val theme: String? = null,
    val accent: String? = null,
    val theme_locked: Boolean = false,
    val reduced_motion: Boolean = false,
    val timezone: String? = null,
    val quiet_start: String? = null,
    val quiet_end: String? = null,
    val reminders_enabled: Boolean = false,
    val remind_lead: Int = 10,
    val household_id: Long? = null,
    val sounds: Boolean = true,
    val notify_done: Boolean = true,
    val notify_shopping: Boolean = true,
)
