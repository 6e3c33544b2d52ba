/*
 * Shows an app update as a modal bottom sheet with the version, markdown release notes and
 * stage-dependent actions. The stage string selects the buttons, and UpdateState.progress drives
 * the download readout while downloading. When the update is required, swipe, scrim tap and back
 * press cannot close the sheet, and no LATER button is offered.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.app.update.UpdateInfo
import com.obbetro.app.update.UpdateState

/**
 * Every action is delegated: onInstall covers install, retry and re-download, while onLater and
 * onDismiss run only for optional updates.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdateSheet(i: UpdateInfo, stage: String, onInstall: () -> Unit, onLater: () -> Unit, onDismiss: () -> Unit) {
    val p = LocalPalette.current
    // Collected as state so each progress emission recomposes the download readout; a null value
    // means no progress has been reported yet.
    val progress by UpdateState.progress.collectAsState()
    val required = i.required
    // A sheet is dismissed by swipe / scrim tap — a forced update must never be dismissible that way.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { !required || it != SheetValue.Hidden },
    )
    // Forced update: also block the system back gesture.
    val modalProperties = ModalBottomSheetProperties(shouldDismissOnBackPress = !required)
    // Sharp sheet shape, with a cyan edge above the drag handle.
    val sheetShape = Design.sheet(RectangleShape)
    ModalBottomSheet(
        onDismissRequest = { if (!required) onDismiss() },
        sheetState = sheetState,
        shape = sheetShape,
        containerColor = p.bg2,
        scrimColor = Color.Black.copy(alpha = .6f),
        dragHandle = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // The thin cyan bar spans the full width above the standard handle to form the
                // sheet's top edge.
                Box(Modifier.fillMaxWidth().height(2.dp).background(p.cyan))
                BottomSheetDefaults.DragHandle()
            }
        },
        content = {
        SheetHead("UPDATE · ${i.versionName}")
        Column(Modifier.padding(horizontal = 20.dp, vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("WHAT'S NEW", color = p.fg3, fontSize = 10.sp, letterSpacing = 2.sp, fontFamily = MonoFamily)
            Text(rememberMarkdown(i.notes), color = p.bg2Fg, fontSize = 12.sp, lineHeight = 19.sp, inlineContent = markdownInlineContent(p))
            Spacer(Modifier.height(4.dp))
            // FAILED shows RETRY INSTALL as primary plus a secondary DOWNLOAD AGAIN, while EXPIRED
            // shows only DOWNLOAD AGAIN as primary.
            if (stage == "FAILED" || stage == "EXPIRED") {
                // After a failed install, the install can be retried in place.
                if (stage == "FAILED") BodyButton("RETRY INSTALL", onInstall, primary = true)
                BodyButton("DOWNLOAD AGAIN", onInstall, primary = stage == "EXPIRED")
            } else {
                val downloading = stage == "DOWNLOADING"
                if (downloading) {
                    // This shadows the palette p with the progress snapshot, which is why the
                    // label colour below reads LocalPalette.current directly.
                    val p = progress
                    val pct = p?.fraction ?: 0f
                    // The percent truncates, so a fraction of 0.427 reads 42%; the label stays "…"
                    // until a positive total size is known.
                    Codex(valueLabel = if (p == null || p.totalBytes <= 0L) "…" else "${(pct * 100).toInt()}%", labelColor = LocalPalette.current.fg3,
                        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) { progressBarRangeInfo = ProgressBarRangeInfo(pct.coerceIn(0f, 1f), 0f..1f) }) { g ->
                        when {
                            // Null progress means nothing has been reported, so only a preparing
                            // caption is shown.
                            p == null -> g.caption("PREPARING · you can leave this screen").square()
                            // With an unknown or zero total, only the bytes read so far can be
                            // shown, not a ratio.
                            p.totalBytes <= 0L -> g.caption("${p.bytesRead.toMb()} MB · preparing").square()
                            else -> g.captionTrack(pct.coerceIn(0f, 1f), "${p.bytesRead.toMb()} / ${p.totalBytes.toMb()} MB", trackColor = Color.Transparent)
                        }
                    }
                    // During a download, cancelling is the only action offered.
                    BodyButton("○ CANCEL", { UpdateState.cancel() })
                } else {
                    // markChecked runs before onLater, so the check is recorded before the caller
                    // reacts.
                    if (!i.required) BodyButton("○ LATER", { UpdateState.markChecked(); onLater() })
                    BodyButton("▸ INSTALL ${i.versionName}", onInstall, primary = true)
                }
            }
        }
        },
        properties = modalProperties,
    )
}
