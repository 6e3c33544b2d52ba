package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Polaroid-style memory card: the memory's photo or a tinted placeholder, a star toggle,
// and the title and caption below.
@Composable private fun Polaroid(ctx: Ctx, m: RMemory, tripName: String?, idx: Int,
                                 modifier: Modifier, onStar: () -> Unit, onClick: () -> Unit
) {
    val ink = Color(0xFF1A1F33)
    // Each card tilts by index parity, -1.5° for even and 1.8° for odd, so neighbours lean
    // opposite ways. Shadow comes before clip so the clip does not cut it off, and clickable comes
    // before padding so the padded border also takes taps.
    Column(
        modifier
            .rotate(if ((idx % 2) == 0) -1.5f else 1.8f)
            .shadow(6.dp, RoundedCornerShape(4.dp))
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFFFDFDF8))
            .clickable(onClick = onClick)
            .padding(start = 8.dp, end = 8.dp, top = 8.dp, bottom = 10.dp)
            .semantics {
                // Uses the same "Memory" fallback as the visible title so the spoken label matches
                // the card.
                val nm = m.title.ifEmpty { "Memory" }
                val tag = if (m.star) ", starred" else ""
                contentDescription = "$nm$tag"
            }
            .testTag("road-mem-${m.id}"),
    ) {
        // Square photo area; the star toggle inside has its own clickable, which takes the tap so
        // starring does not also fire onClick.
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(2.dp)),
        ) {
            if (m.photoId != null) {
                RoadPhoto(ctx, m.photoId, Modifier.fillMaxSize())
            } else {
                Box(Modifier.fillMaxSize().background(tone(m.id)), contentAlignment = Alignment.Center) {
                    // Trip-linked memories show a place pin and the rest a heart.
                    Icon(if (m.tripId != null) Icons.Outlined.Place else Icons.Outlined.FavoriteBorder, null,
                        Modifier.fillMaxSize(0.34f), Color.White.copy(alpha = 0.9f))
                }
            }
            // Star toggle sits over the top-left corner of the photo.
            Box(
                Modifier.align(Alignment.TopStart).size(40.dp).clip(RoundedCornerShape(50)) // 40dp touch target
                    .clickable(onClick = onStar)
                    .semantics { contentDescription = if (m.star) "Unstar" else "Star" }
                    .testTag("road-mem-star-${m.id}"),
                contentAlignment = Alignment.Center,
            ) {
                // Icons pass a null description because the surrounding box already announces
                // "Star" or "Unstar".
                if (m.star) Icon(Icons.Filled.Star, null, Modifier.size(18.dp), Color(0xFFFFC531))
                else Icon(Icons.Outlined.StarOutline, null, Modifier.size(18.dp), Color.White.copy(alpha = 0.75f))
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(m.title.ifEmpty { "Memory" }, fontWeight = FontWeight.Bold, fontSize = 14.sp,
            color = ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
        val caption = MemRules.caption(m, tripName)
        // An empty caption adds no second line, so the card ends after the title.
        if (caption.isNotEmpty())
            Text(caption, fontSize = 12.sp, color = ink.copy(alpha = 0.65f),
                maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
