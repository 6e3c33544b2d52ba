package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.app.R
import com.obbetro.app.update.UpdateInfo

/**
 * Update sheet body: brand mark with the version/size line, a "What's New" card of up to six
 * [UpdateInfo.notes], then Install Now and an optional Later (hidden when the update is
 * required). While the status is "downloading", "verifying" or "installing" the buttons give
 * way to a status line and a progress bar (the download fraction while downloading, full
 * otherwise).
 */
@Composable
private fun ColumnScope.updateSheetContent(
    info: UpdateInfo,
    pal: Palette,
    status: String,
    progress: State<Float>,
    onInstall: () -> Unit,
    onLater: () -> Unit,
) {
    // The body scrolls so long notes don't push the buttons off short screens.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 28.dp)
            .testTag("updsheet"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painterResource(if (pal.dark) R.drawable.brand_mark_night else R.drawable.brand_mark_day),
                "obbetro",
                Modifier.size(52.dp).testTag("updmark"),
            )
            Spacer(Modifier.width(14.dp))
            Column {
                Text("obbetro ${info.version} is ready", color = pal.text, fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold, lineHeight = 26.sp)
                // Sizes of zero or below drop the size text entirely; bytes divide by 1024 × 1024,
                // so 5_242_880 becomes " · 5.0 MB".
                val sizeLabel = if (info.size > 0L) " · %.1f MB".format(info.size / 1_048_576.0) else ""
                Text("You have 2.0.69$sizeLabel · verified",
                    color = pal.muted, fontSize = 14.sp)
            }
        }
        // With no notes, both the card and its spacer are skipped, so the action area follows the
        // header directly.
        if (info.notes.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Column(
                Modifier.fillMaxWidth()
                    .background(pal.card, Chamfer12)
                    .border(1.dp, pal.line, Chamfer12).padding(14.dp),
            ) {
                Caps("What's New")
                // At most six notes are shown, and any beyond the sixth are left out without a
                // marker.
                info.notes.take(6).forEach { note ->
                    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                        Text("•  ", color = pal.text)
                        Text(note, color = pal.text, fontSize = 14.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        // Only these three exact strings switch to the progress view; any other status, including
        // unknown ones, shows the buttons again.
        when (status) {
            "verifying", "downloading", "installing" -> {
                Text(
                    when {
                        // The percentage is truncated, not rounded: a fraction of 0.999 shows 99%,
                        // and only a full 1.0 shows 100%.
                        status == "downloading" -> "Downloading… ${(progress.value * 100).toInt()}%"
                        status == "verifying" -> "Checking the Download…"
                        else -> "Installing…"
                    },
                    color = pal.text, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                // Determinate bar: the download fraction while downloading, full otherwise.
                LinearProgressIndicator(
                    progress = { if (status == "downloading") progress.value else 1f },
                    modifier = Modifier.fillMaxWidth(),
                    color = pal.tick,
                    trackColor = pal.line,
                )
            }
            else -> {
                GradButton("Install Now", Modifier.testTag("installnow"), icon = Icons.Filled.Download,
                    onClick = onInstall)
                // A required update offers no Later button, leaving Install Now as the only action
                // in the sheet.
                if (!info.required) {
                    Spacer(Modifier.height(10.dp))
                    OutlineButton("Later", Modifier.testTag("later"), icon = Icons.Outlined.Schedule,
                        onClick = onLater)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // This footer uses the same required flag as the Later button, so its wording always
        // matches whether Later is shown.
        Text(
            if (info.required) "This version is needed to keep syncing."
            else "Later hides this for a day. The banner on Home stays until you update.",
            color = pal.muted, fontSize = 12.sp,
        )
    }
}
