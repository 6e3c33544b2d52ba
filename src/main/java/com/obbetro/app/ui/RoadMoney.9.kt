package com.obbetro.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Mark-paid sheet: marks the settlement as paid in the Trip Report. The Venmo/Cash App/Zelle
// chips only open plain links via the OS.
@Composable
internal fun RoadPaySheet(ctx: Ctx, trip: RTrip, settle: RSettle, onClose: () -> Unit) {
    val p = LocalPalette.current
    val context = LocalContext.current
    var done by remember { mutableStateOf(false) }
    val amt = rMoney(ctx, settle.amt, true)
    val from = RoadMoneyRules.short(trip, settle.from)
    val to = RoadMoneyRules.short(trip, settle.to)
    // Per-app links; Venmo gets the exact amount and the trip name as note
    val amount = RoadMoneyRules.fixed2(settle.amt)
    // Encoding keeps spaces, & or = in the trip name from breaking the Venmo query string. An
    // empty name falls back to "Trip" so the note is never blank.
    val note = Uri.encode(trip.name.ifEmpty { "Trip" })
    val payApps = listOf(
        "Venmo" to "https://venmo.com/?txn=pay&amount=$amount&note=$note",
        "Cash App" to "https://cash.app/",
        "Zelle" to "https://www.zellepay.com/"
    )
    AlertDialog(
        onClose,
        {
            DlgBtn({
                // The settlement is recorded before the toast and onClose, so it is stored even
                // though closing ends the sheet.
                RoadMutate.settlePaid(ctx, trip, settle.from, settle.to)
                // Passed as !done to the button, so a second tap cannot mark the same settlement
                // again while the sheet stays open.
                done = true
                roadToast(ctx, RoadMoneyRules.paidToastMessage(from, to, amt))
                onClose()
            }, Modifier.testTag("road-pay-mark"), !done, true, rounded = true) {
                Text("Mark paid")
            }
        },
        Modifier.testTag("road-pay-sheet"),
        { DlgBtn(onClose) { Text("Cancel") } },
        { Text("Mark as paid") },
        {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    RoadIconBox(Icons.Outlined.Payments, size = 48)
                    Text("$from pays $to", color = p.text, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 6.dp))
                    Text(amt, color = p.text, fontSize = 24.sp, fontWeight = FontWeight.Black)
                }
                RoadMut("Marks it as paid in the Trip Report. Optional: open a payment app with the amount.", size = 12)
                RoadLbl("Pay with", "optional")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for ((label, url) in payApps) {
                        // The test tag drops spaces and lowercases the label, so "Cash App"
                        // becomes "road-pay-app-cashapp".
                        RoadChip(false, label, "road-pay-app-${label.replace(" ", "").lowercase()}", onClick = {
                            try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {
                                // Any failure to start the activity, such as no app handling the
                                // link, shows this toast instead of crashing.
                                roadToast(context, "That app isn't installed.")
                            }
                        })
                    }
                }
            }
        },
        onClose = onClose
    )
}
