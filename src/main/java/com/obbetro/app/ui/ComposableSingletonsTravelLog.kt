package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * None of these lambdas captures anything, so one instance per label lives for the whole process
 * and every caller reuses it. Because the same instance is passed each time, Compose can treat the
 * argument as unchanged between recompositions.
 */
internal object ComposableSingletonsTravelLog {
  /**
   * With no receiver, this fits only slots typed as a plain composable, not the RowScope ones.
   */
  internal val `lambda$1732104218`: @Composable () -> Unit = {
    Text("Search trips, cities, names, flights")
  }

  /**
   * The RowScope receiver limits this to slots that lay out their content in a row. "Cancel"
   * appears under several names, and each is a separate value, so editing one leaves the others as
   * they are.
   */
  internal val `lambda$2108880181`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$-986179574`: @Composable () -> Unit = {
    Text("Sort")
  }

  internal val `lambda$156631620`: @Composable RowScope.() -> Unit = {
    Text("Delete Trip")
  }

  internal val `lambda$-1820616851`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$-515392819`: @Composable RowScope.() -> Unit = {
    Text("Delete")
  }

  internal val `lambda$720537142`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$911425101`: @Composable () -> Unit = {
    Text("Delete Trip?")
  }

  internal val `lambda$1226738136`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$-1213934419`: @Composable () -> Unit = {
    Text("New Trip")
  }

  /**
   * The LazyItemScope receiver ties this to an item inside a lazy list. It cannot be passed where
   * a plain or RowScope slot is expected.
   */
  internal val `lambda$827579684`: @Composable LazyItemScope.() -> Unit = {
    Small("Only the month is known, so this trip counts as a visit but its days are left out of the totals.")
  }

  internal val `lambda$-1385562835`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$-20249636`: @Composable () -> Unit = {
    Text("Type a country")
  }

  internal val `lambda$-1449711772`: @Composable RowScope.() -> Unit = {
    Text("Discard")
  }

  internal val `lambda$-1275557221`: @Composable RowScope.() -> Unit = {
    Text("Keep Editing")
  }

  internal val `lambda$-1233091229`: @Composable RowScope.() -> Unit = {
    Text("Done")
  }

  internal val `lambda$1219400353`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$959880312`: @Composable () -> Unit = {
    Text("Who Went")
  }

  internal val `lambda$-390564795`: @Composable RowScope.() -> Unit = {
    Text("Delete")
  }

  internal val `lambda$1784101955`: @Composable RowScope.() -> Unit = {
    Text("Save & Add Next Leg")
  }

  internal val `lambda$-1216597571`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$2122780980`: @Composable RowScope.() -> Unit = {
    Text("Delete")
  }

  internal val `lambda$967109035`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$1190829492`: @Composable () -> Unit = {
    Text("Delete Flight?")
  }

  internal val `lambda$-1079688255`: @Composable RowScope.() -> Unit = {
    Text("Delete")
  }

  internal val `lambda$-238892645`: @Composable RowScope.() -> Unit = {
    Text("Save")
  }

  internal val `lambda$1796238137`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$2050552194`: @Composable () -> Unit = {
    Text("Booking & Price")
  }

  internal val `lambda$-1506808377`: @Composable RowScope.() -> Unit = {
    Text("Delete")
  }

  internal val `lambda$1844509502`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$-706676153`: @Composable () -> Unit = {
    Text("Delete Booking?")
  }

  internal val `lambda$2140284296`: @Composable () -> Unit = {
    Text("Its legs stay; they are just not in a booking any more.")
  }
}
