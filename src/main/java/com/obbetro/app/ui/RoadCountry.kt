package com.obbetro.app.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path

// One country outline: fill path + bbox.
class RoadCountry(val numeric: String, val name: String, val alpha2: String, val path: Path, val bounds: Rect)
