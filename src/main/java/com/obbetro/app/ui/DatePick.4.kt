package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 月のグリッド。曜日見出しの行と 6 週分の行を並べ、日セルは tile に描かせる。
 * 今日の日付は TodayOrbit で囲み、今日の曜日見出しは強調色で表示する。
 */
@Composable
private fun WeekGrid(y: Int, m: Int, n: Int, todayD: Int, tile: @Composable RowScope.(Int) -> Unit) {
    val palette = LocalPalette.current
    val firstWeekday = DatePickRules.firstWeekday(y, m)
    // 実際に日付が入る週の数
    val rows = (firstWeekday + n + 6) / 7
    Column(
        Modifier.fillMaxSize().testTag("dp-week"),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().height(18.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            DatePickRules.WD.forEachIndexed { i, s ->
                val isTodayWeekday = todayD > 0 && (firstWeekday + todayD - 1) % 7 == i
                Text(
                    s,
                    Modifier.weight(1f).testTag("dp-wd-$i"),
                    color = if (isTodayWeekday) palette.accent else palette.muted,
                    fontSize = 12.sp,
                    fontWeight = if (isTodayWeekday) FontWeight.ExtraBold else FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
        // Always six rows so the grid height stays fixed; rows past `rows` stay empty but keep
        // their weighted height.
        repeat(6) { r ->
            Row(
                Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                if (r < rows) {
                    for (c in 0 until 7) {
                        // Zero-based day index; tile receives it, so the day number is idx + 1.
                        val idx = r * 7 + c - firstWeekday
                        if (idx >= 0 && idx < n) {
                            if (idx + 1 == todayD) {
                                TodayOrbit(Modifier.weight(1f).fillMaxHeight()) { tile(idx) }
                            } else {
                                tile(idx)
                            }
                        } else {
                            // Weighted blank keeps the other cells aligned to their weekday
                            // columns.
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}
