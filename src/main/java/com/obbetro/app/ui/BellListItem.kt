/*
 * Lazy-list row for one notification. It casts items[i] to a map, wraps it in an AtCard whose
 * click runs BellItemOpenAction with that map, and draws the same title, body and time texts as
 * BellItemCardContent.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obbetro.shared.s
import com.obbetro.app.ui.HelpRules.ago

class BellListItem(
    private val items: List<Any?>,
    private val palette: Palette,
    private val onOpen: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
        @Composable
        override fun invoke(scope: LazyItemScope, i: Int) {
            // The cast checks only that the element is a Map, since the type arguments are
            // unchecked; a null or non-map element throws here.
            val n = (
                items[i] as Map<String, Any?>
            )
            AtCard(
                onClick = BellItemOpenAction(onOpen, n),
                accent = if (n["read_at"] == null) palette.tick else null,
            ) {
                // A missing title prints as "null" through toString.
                Text(
                    n["title"].toString(),
                    color = palette.text,
                    fontWeight = FontWeight.Bold,
                )
                (
                    n["body"].s()?.takeIf { it.isNotBlank() }
                )?.let {
                    // This line is shown only for a non-null, non-blank body.
                    Text(
                        it,
                        color = palette.muted,
                        fontSize = 14.sp,
                    )
                }
                Text(
                    ago(n["created_at"].s()),
                    color = palette.muted,
                    fontSize = 12.sp,
                )
            }
        }
    }
