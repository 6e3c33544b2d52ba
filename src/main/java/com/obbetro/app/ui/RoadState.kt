package com.obbetro.app.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path

/**
 * One state's outline, with its code, name and bounds.
 */
class RoadState(
  /** State code. */
  val code: String,
  /** Full state name. */
  val name: String,
  /** The state outline. */
  val path: Path,
  /** The outline's bounding box. */
  val bounds: Rect,
)
