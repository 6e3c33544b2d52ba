/*
 * Serializable page of an optional ListSummary with Item and Section lists, empty by default.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

@Serializable
data class ListPage(
  val list: ListSummary? = null,
  val items: List<Item> = emptyList(),
  val sections: List<Section> = emptyList()
)
