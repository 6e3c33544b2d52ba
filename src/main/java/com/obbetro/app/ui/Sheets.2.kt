package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** "New version ready" banner. Tapping anywhere on it calls [onOpen]. */
@Composable
fun UpdateBanner(version: String, onOpen: () -> Unit) {
    val palette = LocalPalette.current
    // Both styles keep the same testTag and click label, so tests and accessibility services find
    // the banner either way. Clip comes before background and clickable so the tint and ripple
    // stay inside the card shape. Padding comes after clickable so the padded area is tappable
    // too, and the start padding adds Design.STRIPE so content clears the stripe.
    if (Design.loop.value) {
        // Loop style: a clipped, bordered card tinted toward the accent, with a left stripe.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .clip(LoopShapes.key)
                .background(lerp(palette.card, palette.accent, 0.13f))
                .border(1.dp, palette.line, LoopShapes.key)
                .leftStripe(palette.accentFill)
                .clickable(onClickLabel = "See the Update") { onOpen() }
                .padding(start = 12.dp + Design.STRIPE, top = 6.dp, end = 8.dp, bottom = 6.dp)
                .testTag("updbanner"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.SystemUpdate,
                contentDescription = null,
                tint = palette.accent,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the title the leftover width, which pushes Install to the far end.
            Text(
                "Update Ready · obbetro $version",
                color = palette.text, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f)
            )
            // The Install pill has no click handler of its own, so a tap on it reaches the row's
            // onOpen.
            Box(
                modifier = Modifier
                    .height(32.dp)
                    .clip(LoopShapes.pill)
                    .background(palette.accentFill)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "Install",
                    color = palette.onAccentFill, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    } else {
        // Padding sits after clickable here too, so the whole full-width row is the tap target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(palette.brand)
                .clickable(onClickLabel = "See the Update") { onOpen() }
                .padding(horizontal = 16.dp, vertical = 9.dp)
                .testTag("updbanner"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icons are decorative and the text already says everything, so they have no
            // content description.
            Icon(Icons.Filled.SystemUpdate, contentDescription = null, tint = palette.ink, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(10.dp))
            Text(
                "Update Ready · obbetro $version",
                color = palette.ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.weight(1f)
            )
            Text("Install", color = palette.ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = palette.ink, modifier = Modifier.size(18.dp))
        }
    }
}
