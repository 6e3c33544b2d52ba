/*
 * Stores fixed composable lambdas as top-level values, each created once when the file's class
 * loads, so every use shares one instance; RowScope ones fill row content slots and LazyItemScope
 * ones serve as lazy list items.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * The 7.8sp letter spacing is 0.3 of the 26sp font size; full width plus centered alignment keeps
 * the sample code in the middle of its container.
 */
internal val sampleCodeLabel: @Composable () -> Unit =
    { Text("ABCD-EFGH", modifier = Modifier.fillMaxWidth(), fontSize = 26.sp, letterSpacing = 7.8.sp, textAlign = TextAlign.Center) }

internal val sendLinkLabel: @Composable RowScope.() -> Unit = { Text("Send Link") }

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val homeEmptyItem: @Composable LazyItemScope.() -> Unit = { HomeEmpty() }

/**
 * Draws nothing, for a row slot that must be given some content.
 */
internal val emptyRowSlot: @Composable RowScope.() -> Unit = {}

internal val emptyRowSlotAlt: @Composable RowScope.() -> Unit = {}

internal val loadingItem: @Composable LazyItemScope.() -> Unit = { Loading() }

internal val earlierHeaderItem: @Composable LazyItemScope.() -> Unit = { TodayH2("Earlier") }

internal val todayHeaderItem: @Composable LazyItemScope.() -> Unit = { TodayH2("Today") }

internal val todayEmptyItem: @Composable LazyItemScope.() -> Unit = {
    TodayEmpty(
        Icons.Outlined.WbSunny,
        "Nothing dated for today. Give a task a date, or put it in a day section, and it shows up here.",
        "today-empty",
    )
}
