/*
 * Holds the fixed dialog titles, button labels, placeholders and a note for the travel log screens
 * as composable lambdas, each stored once in an object so callers pass the same lambda instance
 * into Compose slot parameters rather than building a new one on each recomposition. Lambdas with
 * a RowScope receiver fit row-scoped slots such as button content, while the plain ones fit title,
 * text and placeholder slots. One, with a LazyItemScope receiver, runs inside a lazy list item.
 * None reads state or takes arguments, so each draws the same text every time.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label has its own val even when the text repeats, as with the several "Cancel" entries, so
 * changing one leaves the dialogs that use the others unchanged.
 */
internal object ComposableSingletonsTravelLog {
  internal val searchPlaceholder: @Composable () -> Unit = {
    Text("Search trips, cities, names, flights")
  }

  internal val sortDialogCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val sortDialogTitle: @Composable () -> Unit = {
    Text("Sort")
  }

  internal val deleteTripLabel: @Composable RowScope.() -> Unit = {
    Text("Delete Trip")
  }

  internal val tripMenuCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val deleteTripConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("Delete")
  }

  internal val deleteTripCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val deleteTripTitle: @Composable () -> Unit = {
    Text("Delete Trip?")
  }

  internal val newTripCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val newTripTitle: @Composable () -> Unit = {
    Text("New Trip")
  }

  /**
   * The LazyItemScope receiver means this can only be invoked inside a lazy list item block, and
   * the text goes to Small rather than Text.
   */
  internal val approxNote: @Composable LazyItemScope.() -> Unit = {
    Small("Only the month is known, so this trip counts as a visit but its days are left out of the totals.")
  }

  internal val tripFormCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val countryPlaceholder: @Composable () -> Unit = {
    Text("Type a country")
  }

  internal val discardConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("Discard")
  }

  internal val discardKeepEditingLabel: @Composable RowScope.() -> Unit = {
    Text("Keep Editing")
  }

  internal val whoDialogDoneLabel: @Composable RowScope.() -> Unit = {
    Text("Done")
  }

  internal val whoDialogCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val whoDialogTitle: @Composable () -> Unit = {
    Text("Who Went")
  }

  internal val deleteFlightConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("Delete")
  }

  internal val legSheetNextLabel: @Composable RowScope.() -> Unit = {
    Text("Save & Add Next Leg")
  }

  internal val legSheetCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val legSheetDeleteLabel: @Composable RowScope.() -> Unit = {
    Text("Delete")
  }

  internal val deleteFlightCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val deleteFlightTitle: @Composable () -> Unit = {
    Text("Delete Flight?")
  }

  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text("Delete")
  }

  internal val legSheetSaveLabel: @Composable RowScope.() -> Unit = {
    Text("Save")
  }

  internal val bookingSheetCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val bookingSheetTitle: @Composable () -> Unit = {
    Text("Booking & Price")
  }

  internal val deleteBookingConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("Delete")
  }

  internal val deleteBookingCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val deleteBookingTitle: @Composable () -> Unit = {
    Text("Delete Booking?")
  }

  /**
   * This body text has no receiver, so it fits a dialog's text slot rather than a button. It tells
   * the user that deleting a booking keeps its legs.
   */
  internal val deleteBookingText: @Composable () -> Unit = {
    Text("Its legs stay; they are just not in a booking any more.")
  }
}
