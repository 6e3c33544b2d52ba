/*
 * Holds fixed crew-screen list rows as composable lambdas with a LazyItemScope receiver, each a
 * single instance that a lazy list can take as item content.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Fixed list items used by the crew screens.
internal object ComposableSingletonsCrewKt {
  internal val noOpenJobsItem: @Composable LazyItemScope.() -> Unit =
      { Empty("No open jobs.") }

  /**
   * Each header row passes fixed text to Caps.
   */
  internal val originHeader: @Composable LazyItemScope.() -> Unit =
      { Caps("Where it Came from") }

  internal val ratesHeader: @Composable LazyItemScope.() -> Unit =
      { Caps("Rates") }

  internal val adjustmentsHeader: @Composable LazyItemScope.() -> Unit =
      { Caps("Advances, Bonuses, Deductions") }

  internal val paidHeader: @Composable LazyItemScope.() -> Unit =
      { Caps("Paid") }

  /**
   * Color is read from LocalPalette at composition time, so the note follows whatever palette is
   * provided higher in the tree.
   */
  internal val historyNote: @Composable LazyItemScope.() -> Unit =
      {
        Text(
            "Every change, who made it and when. Nothing here can be edited or removed.",
            color = LocalPalette.current.muted,
            fontSize = 13.sp)
      }

  internal val loadingItem: @Composable LazyItemScope.() -> Unit =
      { Loading() }

  /**
   * Like noOpenJobsItem, this passes a fixed message to Empty.
   */
  internal val nothingYetItem: @Composable LazyItemScope.() -> Unit =
      { Empty("Nothing yet.") }
}
