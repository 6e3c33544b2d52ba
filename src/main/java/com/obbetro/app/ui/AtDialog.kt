package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/* Dialog button slot: 0 = plain, 1 = confirm slot, 2 = dismiss slot.
   AlertDialog provides the slot around its buttons so DlgBtn can pick its look. */
val LocalDlgSlot = staticCompositionLocalOf { 0 }

/** The modal button: `primary` → accent fill, `danger` → danger border tint and text,
 *  `row` → list-row shape and tint on Loop. */
@Composable
fun DlgBtn(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean? = null,
    danger: Boolean = false,
    row: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    val p = LocalPalette.current
    // A danger button is never primary. Inside slot 1 `primary` defaults to true and inside slot 2
    // to false. Outside any slot `primary` is ignored, so the button is always plain there.
    val isPrimary = if (!danger) {
        when (LocalDlgSlot.current) {
            1 -> primary ?: true
            2 -> primary ?: false
            else -> false
        }
    } else {
        false
    }
    val loop = Design.loop.value
    // Loop rows use the row shape; every other button is a pill.
    val shape = if (row && loop) LoopShapes.row else Design.pill(chamfer6)
    val fill = when {
        isPrimary -> Modifier.background(
            if (loop) SolidColor(p.accentFill) else p.grad
        )
        // Loop rows get only a faint text tint, with no border.
        loop && row -> Modifier.background(
            p.text.copy(alpha = 0.05f)
        )
        else -> Modifier.background(p.card)
            .border(1.dp, if (loop && danger) lerp(p.line, p.danger, 0.55f) else p.line, shape)
    }
    // clip precedes the fill and clickable, so the background and press ripple follow the shape.
    // The alpha dims the whole tile, and clickable sits outside the padding, so the full 48dp-min
    // tile is tappable.
    Row(
        modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .then(fill)
            .alpha(if (enabled) 1f else 0.5f)
            // Fixed 18dp sides regardless of label.
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // isPrimary is already false for danger buttons, so danger buttons always get the danger
        // color.
        CompositionLocalProvider(
            LocalContentColor provides when {
                isPrimary -> if (loop) p.onAccentFill else p.onAccent
                danger -> p.danger
                else -> p.text
            },
        ) {
            ProvideTextStyle(TextStyle(fontSize = 15.sp, fontWeight = if (loop) FontWeight.SemiBold else FontWeight.Bold)) { content() }
        }
    }
}

/** Destructive dialog actions, always drawn in the danger tone. */
@Composable
fun DangerBtn(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = DlgBtn(onClick, modifier, enabled, primary = null, danger = true, content = content)

/** The modal close ✕: a 40dp tile (Loop tint / card with edge otherwise). */
@Composable
fun XBtn(tag: String? = null, onClick: () -> Unit) {
    val p = LocalPalette.current
    val loop = Design.loop.value
    val base = Modifier.size(40.dp).clip(Design.circle(chamfer6))
        .then(
            if (loop) Modifier.background(p.text.copy(alpha = 0.07f))
            else Modifier.background(p.card).border(1.dp, p.line, chamfer6)
        )
        .clickable(onClick = onClick)
        .semantics { contentDescription = "Close" }
    // The test tag is added only when one is given.
    Box(
        (if (tag != null) base.testTag(tag) else base),
        contentAlignment = Alignment.Center
    ) { Text("✕", color = p.muted, fontSize = 16.sp) }
}

/* Shared modal skeleton: dimmed scrim, centered dialog on wide screens or a
 * bottom sheet on narrow ones, a header row with title and ✕, optional text and a
 * right-aligned button row where `dismissButton` gets slot 2 and `confirmButton` slot 1.
 */
@Composable
fun AlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    shape: Shape? = null,
    containerColor: Color = Color.Unspecified,
    properties: DialogProperties = DialogProperties(),
    confirm: Boolean = false,
    onClose: (() -> Unit)? = null,
) {
    val p = LocalPalette.current
    // Only dismissOnBackPress is taken from `properties`. The caller's other fields never reach
    // the Dialog.
    val shimProps = DialogProperties(
        dismissOnBackPress = properties.dismissOnBackPress,
        dismissOnClickOutside = false, // a scrim tap is never a dismiss
        usePlatformDefaultWidth = false, // let the panel size itself
        decorFitsSystemWindows = false,
    )
    // With decorFitsSystemWindows off, the scrim spans the whole window. Keyboard and
    // navigation-bar insets are handled here by imePadding and navigationBarsPadding.
    Dialog(onDismissRequest = onDismissRequest, properties = shimProps) {
        val cfg = LocalConfiguration.current
        // 700dp and wider gets a centered panel. Anything narrower gets a bottom-anchored sheet.
        val wide = cfg.screenWidthDp >= 700
        BoxWithConstraints(
            Modifier.fillMaxSize().background(Color(0x9E04060C)).imePadding(),
            contentAlignment = if (wide) Alignment.Center else Alignment.BottomCenter,
        ) {
            val loop = Design.loop.value
            // Outside Loop the panel is always chamfer12, whatever the width.
            val sheetShape = when {
                !loop -> chamfer12
                wide -> LoopShapes.dialog
                else -> LoopShapes.sheet
            }
            // Confirms get a warn-tinted edge, everything else the line color.
            val edge = if (confirm) {
                // Loop mixes the warn tone halfway toward the line color.
                if (loop) lerp(p.warn, p.line, 0.5f) else p.warn
            } else {
                p.line
            }
            // Confirms are capped at 400dp, except the narrow Loop bottom sheet, which keeps 520dp
            // like every other panel.
            val panelMax = if (confirm && (wide || !loop)) 400.dp else 520.dp
            // widthIn comes before fillMaxWidth, so the fill stops at panelMax. The height cap is
            // 90% of the scrim box after IME padding. For example, 800dp left above the keyboard
            // gives a 720dp cap.
            Column(
                modifier
                    .widthIn(max = panelMax)
                    .fillMaxWidth()
                    .heightIn(max = this.maxHeight * 0.9f)
                    .clip(sheetShape)
                    .background(p.bg2)
                    .border(1.dp, edge, sheetShape)
                    .then(if (!wide) Modifier.navigationBarsPadding() else Modifier)
                    .padding(18.dp),
            ) {
                // Header: title and ✕.
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The weighted box keeps the ✕ at the right edge, even when there is no title.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        CompositionLocalProvider(LocalContentColor provides p.text) {
                            ProvideTextStyle(
                                TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp),
                            ) { title?.invoke() }
                        }
                    }
                    // With scrim taps disabled, a confirm closes only through its buttons or, if
                    // allowed, back press.
                    if (!confirm) { // confirms have no ✕
                        // onClose overrides the default dismiss.
                        XBtn(tag = "dlg-close", onClick = onClose ?: onDismissRequest)
                    }
                }
                if (text != null) {
                    // The weight lets the text take up to the height left under the 90% cap, so the
                    // header and button row stay visible. The menu's scrolling column needs this
                    // bounded height to scroll.
                    Box(Modifier.weight(1f, fill = false), contentAlignment = Alignment.TopStart) {
                        CompositionLocalProvider(LocalContentColor provides p.muted) {
                            ProvideTextStyle(TextStyle(fontSize = 15.sp, lineHeight = 21.sp)) {
                                text()
                            }
                        }
                    }
                }
                // Button row: right-aligned, wraps at narrow widths.
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Dismiss is emitted first so that, with End arrangement, confirm always lands
                    // rightmost.
                    if (dismissButton != null) {
                        CompositionLocalProvider(LocalDlgSlot provides 2) { dismissButton() }
                    }
                    CompositionLocalProvider(LocalDlgSlot provides 1) { confirmButton() }
                }
            }
        }
    }
}

/* The menu sheet: items are stacked in a scrollable column inside the AlertDialog
 * skeleton, with a "Close" button tagged "menu-close" as the confirm slot.
 */
@Composable
fun DropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "",
    containerColor: Color = Color.Unspecified,
    shape: Shape? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Collapsing removes the whole dialog from composition, so the scroll position is not kept.
    if (!expanded) return
    val sheetModifier = modifier.testTag("menu-sheet")
    AlertDialog(
        onDismissRequest = onDismissRequest,
        modifier = sheetModifier,
        title = if (title.isEmpty()) null else ({
            Text(text = title, overflow = TextOverflow.Ellipsis, maxLines = 2)
        }),
        confirmButton = {
            DlgBtn(
                onClick = onDismissRequest,
                primary = false,
                modifier = Modifier.testTag("menu-close"),
            ) { Text("Close") }
        },
        dismissButton = null,
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) { content() }
        },
    )
}

/* A sheet row: full-width DlgBtn in row style with an optional leading icon and a
 * left-aligned label. */
@Composable
fun DropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
) {
    // This sits in the menu's text slot, where LocalDlgSlot is 0. `primary = false` keeps it plain
    // even inside a button slot.
    DlgBtn(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        primary = false,
        row = true,
    ) {
        if (leadingIcon != null) leadingIcon()
        // DlgBtn centers its content, so the weight stretches the label across the leftover width
        // to keep it left-aligned after the icon.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { text() }
    }
}
