/*
 * Renders one notification map as the body of a card: a bold title, an optional body line and a
 * time line from ago applied to created_at. The ColumnScope argument is not used, so the texts go
 * into whichever column invokes this.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obbetro.shared.s
import com.obbetro.app.ui.HelpRules.ago

class BellItemCardContent(
    private val notification: Map<String, Any?>,
    private val palette: Palette,
) : @Composable (ColumnScope) -> Unit {
        @Composable
        override fun invoke(scope: ColumnScope) {
                // The title goes through toString, so a missing title entry shows the text "null"
                // rather than being skipped.
                Text(
                    notification["title"].toString(),
                    color = palette.text,
                    fontWeight = FontWeight.Bold,
                )
                (
                    notification["body"].s()?.takeIf { it.isNotBlank() }
                )?.let {
                    // The body appears only when s() yields a non-null, non-blank string, so an
                    // absent body or one like "  " adds no line.
                    Text(
                        it,
                        color = palette.muted,
                        fontSize = 14.sp,
                    )
                }
                Text(
                    ago(notification["created_at"].s()),
                    color = palette.muted,
                    fontSize = 12.sp,
                )
            }
    }
