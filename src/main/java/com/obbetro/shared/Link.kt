/*
 * Serializable link: a URL, empty by default, plus an optional title.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

@Serializable
data class Link(
  val url: String = "",
  val title: String? = null
)
