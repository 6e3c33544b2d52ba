/*
 * Shows a labelled date value in a chamfered card whose colours come from LocalPalette. Tapping
 * the row passes the cleaned label, the current value and the DUE kind to DatePick.pick, which
 * reports the result through onPick. The optional close icon reports null through the same
 * callback.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 日期字段框:点按打开日期选择器，clearable 时显示清除按钮(回调 null)。 */
@Composable
internal fun CrewDateBox(
    label: String,
    value: String?,
    modifier: Modifier,
    tag: String,
    clearable: Boolean = false,
    onPick: (String?) -> Unit,
) {
    val p = LocalPalette.current
    val context = LocalContext.current
    // Clickable comes before padding, so the 12 by 8 dp padding is part of the touch area; clip
    // comes before background so the fill follows Chamfer6.
    Row(modifier.clip(Chamfer6).background(p.card).border(1.dp, p.line, Chamfer6)
        .clickable {
            // 选择器标题去掉 " (optional)" 后缀
            DatePick.pick(
                label.replace(Regex(" \\(optional\\)", RegexOption.IGNORE_CASE), ""),
                value,
                DatePickRules.Kind.DUE,
                onPick = onPick,
            )
        }
        .padding(horizontal = 12.dp, vertical = 8.dp)
        .testTag(tag),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the text take all the remaining width, which pushes the clear icon to the
        // far end.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = p.muted, fontSize = 11.sp)
            // A null value shows "None"; otherwise the text ends with the first four characters of
            // value.
            Text(if (value == null) "None" else "${CrewMath.dayLong(value)}, ${value.take(4)}",
                color = p.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // The icon appears only when there is a value to clear.
        if (clearable && value != null) {
            // The icon has its own clickable, so a tap on it goes to onPick(null) and does not
            // also open the picker.
            Icon(Icons.Filled.Close, "Clear $label", tint = p.muted,
                modifier = Modifier.size(18.dp).clickable { onPick(null) })
        }
    }
}
