/*
 * A Compose screen that lists the materials bought for one crew job and lets the user add or edit
 * them. CrewMaterials fetches a payload through ctx.simpleFetch, keyed by job id, then shows a
 * spinner, an error, or the ready content. In the ready state, a non-null editingMat swaps the
 * list for CrewMaterialEditor; otherwise a lazy list shows a closed caption, an optional add form,
 * a summary row, per-material groups and every buy. The add form keeps its values in a
 * CrewMatState; CrewMatFields shows either a MatPickerHost sheet or the input fields, never both.
 * openDirections runs the link opener on ctx.defaultScope and reports failures in a snackbar.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_
import com.obbetro.shared.truthy
import kotlinx.coroutines.launch

/** Open the native directions app to a job's map point (link opener). */
internal fun openDirections(ctx: Ctx, lat: Double?, lng: Double?) {
    // The launch returns at once, so callers never wait for the directions app. Null coordinates
    // are passed on as they are.
    ctx.defaultScope.launch {
        // Any Exception from the opener is caught here and shown as a snackbar with its friendly
        // message, so it does not reach the scope.
        try { ctx.deps.links.openDirections(lat, lng) } catch (e: Exception) { ctx.snackbar(e.friendlyMessage()) }
    }
}

/* ── Materials at a job ─────────────── */

/** Materials list of a crew job, with the add-material form. */
@Composable
fun CrewMaterials(ctx: Ctx, jobId: Long, backLabel: String, tail: List<String>) {
    val palette = LocalPalette.current
    // Both the cache key and deps carry jobId. The Ready value is read below as a pair of the
    // materials map and the setup AppData.
    val status by ctx.simpleFetch(
        key = "crew-mats-$jobId",
        fetch = { ctx.deps.crewMaterials.getMaterials(jobId).json },
        deps = arrayOf(jobId)
    )
    // The add form's state is keyed by this version; bumping it resets the form.
    val version = remember(jobId) { mutableStateOf(0) }
    // Remembered per jobId. A non-null map switches the screen to the single-item editor, and done
    // or cancel clears it again.
    var editingMat by remember(jobId) { mutableStateOf<Map<String, Any?>?>(null) }

    CrewLightHost {
        Column(
            Modifier
                .fillMaxSize()
                .testTag("crew-materials")
        ) {
            AtTopNav("Materials", backLabel, icon = AtIcon.Verified, onBack = { ctx.nav.pop() }, gradient = true)

            when (status) {
                is FetchStatus.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = palette.gradText)
                }

                is FetchStatus.Error -> Box(
                    Modifier.fillMaxSize().padding(24.dp),
                    contentAlignment = Alignment.Center
                ) { FormError("Couldn't load materials.", Modifier.testTag("crew-matserr")) }

                is FetchStatus.Ready -> {
                    // The cast is unchecked, so a payload of another shape would fail only where
                    // its parts are first used.
                    @Suppress("UNCHECKED_CAST")
                    val payload = (status as FetchStatus.Ready<Pair<Map<String, Any?>, AppData?>>).value
                    val (data, setup) = payload
                    val job = data.stringMap("job")
                    val materials = data.mapList("materials")
                    val groups = data.mapList("groups")
                    val fieldDefs = setup.mapList("matFieldDefs")
                    // Falls back to "LKR" when the payload has no "unit" entry.
                    val unit = data.string("unit") ?: "LKR"
                    // This is true only when the flag is exactly false. A missing key (null) or
                    // true hides both the add form and the longer empty-list hint.
                    val showHint = data["materialHintSeen"] == false
                    // Format the backend's integer minor units per the global currency setting.
                    val formatMoney: (Long) -> String = { minor -> formatCurrency(minor, data) }

                    // Same shared-axis transition as the estimate editor.
                    SharedAxisVerticalHost(targetState = editingMat != null) { onLines ->
                        if (onLines) {
                            // onDone clears editingMat before calling ctx.bump and the toast, so
                            // the list transition starts at the same time.
                            CrewMaterialEditor(
                                ctx = ctx,
                                mat = editingMat,
                                fieldDefs = fieldDefs,
                                unit = unit,
                                formatMoney = formatMoney,
                                onDone = {
                                    editingMat = null
                                    ctx.bump()
                                    ctx.showToast("Material updated.")
                                },
                                onCancel = { editingMat = null }
                            )
                            // Leaving the lambda early means only the editor renders while a
                            // material is being edited.
                            return@SharedAxisVerticalHost
                        }
                    val refreshing = status is FetchStatus.Loading
                    PullToRefreshBox(
                        modifier = Modifier.testTag("crew-mats-pull-list"),
                        isRefreshing = refreshing,
                        onRefresh = { ctx.bump() }
                    ) {
                    LazyColumn(
                        Modifier
                            .fillMaxSize()
                            .testTag("crew-mats-list"),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // For a closed job, only the read-only caption is added. The add form
                        // below depends on showHint alone.
                        if (truthy(job["closed"])) {
                            item { Caps("Closed \u00b7 Read-only", color = palette.ok) }
                        }

                        if (showHint) {
                            item {
                                // Keyed on version.value, so a new version creates a new empty
                                // CrewMatState for the whole form.
                                val matState = remember(version.value) { CrewMatState() }
                                // The error text shares the same key, so it clears together with
                                // the form values.
                                val formError = remember(version.value) { mutableStateOf<String?>(null) }
                                AtCard(Modifier.testTag("crew-matadd")) {
                                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                        CrewMatFields(matState, fieldDefs, unit)
                                        FormError(formError.value)
                                        // saveMaterial receives the form state, the error holder,
                                        // the version holder and the job map.
                                        GradButton(
                                            "+ Add Material",
                                            onClick = { saveMaterial(matState, ctx, formError, version, jobId, job) },
                                            modifier = Modifier.testTag("crew-matsave")
                                        )
                                    }
                                }
                            }
                        }

                        item {
                            // A missing or unreadable count becomes 0. The plural follows from it:
                            // 0 gives "0 items", 1 gives "1 item", 3 gives "3 items".
                            val count = long_(job["materials_count"]) ?: 0L
                            CrewSum("${count} item${if (count == 1L) "" else "s"}", formatMoney(long_(job["materials_total"]) ?: 0L), tag = "crew-matsum", strong = true)
                            // The cost, delivery and total breakdown appears only when at least
                            // one item exists.
                            if (count > 0) {
                                Text(
                                    "Materials ${formatMoney(long_(job["materials_cost"]) ?: 0L)} · Delivery ${formatMoney(long_(job["materials_delivery"]) ?: 0L)} · Total ${formatMoney(long_(job["materials_total"]) ?: 0L)}",
                                    color = palette.muted, fontSize = 12.sp
                                )
                            }
                        }

                        if (groups.isNotEmpty()) {
                            item { Text("By material", color = palette.text, fontWeight = FontWeight.ExtraBold, fontSize = 17.sp) }
                            // Keys are "g" plus the group name, so names must be unique within
                            // groups, because the lazy list requires distinct keys.
                            items(groups.size, key = { "g${groups[it]["name"]}" }) { i ->
                                val g = groups[i]
                                // A missing qty or cost shows as 0, for example "0 bag · "
                                // followed by the formatted zero amount.
                                AtList(title = g["name"]?.toString() ?: "", sub = "${((long_(g["qty"]) ?: 0L))} ${g["unit"]} · ${formatMoney(long_(g["cost"]) ?: 0L)}")
                            }
                            item { Text("Every buy", color = palette.text, fontWeight = FontWeight.ExtraBold, fontSize = 17.sp) }
                        }

                        // The empty message gains the add-above hint only when the add form is
                        // also shown.
                        if (materials.isEmpty()) {
                            item {
                                Text(
                                    "No materials yet." +
                                        if (showHint) " Add sand, cement, wood and so on above; the total keeps running until you close the job." else "",
                                    color = palette.muted, fontSize = 13.sp
                                )
                            }
                        }
                        // The backend list is shown in reverse, so its last entry appears first.
                        // Keys are "m" plus the item id, which must be unique.
                        val reversed = materials.reversed()
                        items(reversed.size, key = { "m${reversed[it]["id"]}" }) { i ->
                            val m = reversed[i]
                            AtList(
                                title = m["category"]?.toString() ?: "",
                                sub = listOfNotNull(m["equipment_type"]?.toString(), m["logged_on"]?.toString(), m["note"]?.toString())
                                    .joinToString(" · "),
                                end = {
                                    Column(horizontalAlignment = Alignment.End) {
                                        val total = long_(m["total"]) ?: 0L
                                        // Each item's total is shown with a leading plus, as an
                                        // amount added to the running job total.
                                        Text("+${formatMoney(total)}", color = palette.warn, fontWeight = FontWeight.ExtraBold, fontSize = 12.5.sp)
                                        // The double-tick tile opens a full edit form for this single item.
                                        AtIconTile(
                                            icon = AtIcon.DoubleTick,
                                            size = 30,
                                            tint = palette.gradText,
                                            bg = tint(palette.gradText, L.tint07),
                                            modifier = Modifier
                                                .padding(top = 6.dp)
                                                .requiredTap(AppLabel.OPEN_VERIFICATION) { editingMat = m }
                                                .testTag("crew-mat-edit-${m["id"]}")
                                        )
                                    }
                                }
                            )
                        }

                        // The footer receives the LazyListScope so it can add its own items after
                        // the buys.
                        materialsFooter(formatMoney, job, this)
                    }
                    }
                    }
                }
            }
        }
    }
}

/** Category dropdown and amount fields of the add-material form. */
@Composable
private fun CrewMatFields(
    matState: CrewMatState,
    @Suppress("UNUSED_PARAMETER") fieldDefs: List<Map<String, Any?>>,
    @Suppress("UNUSED_PARAMETER") unit: String
) {
    // The picker host animates on which picker is open. A null value shows nothing inside it.
    SharedAxisVerticalHost(targetState = matState.pickerOpen, modifier = Modifier.fillMaxWidth()) {
        MatPickerHost(matState)
    }
    // While a picker sheet is open, the fields below are not composed at all.
    if (matState.pickerOpen != null) return

    // These delegates read and write the state holders owned by matState, so values live as long
    // as that CrewMatState does.
    var trade by matState.trade
    var qty by matState.qty
    var mqty by matState.matQty
    var rate by matState.rate
    var rateTouched by matState.rateTouched
    var deliveryCost by matState.deliveryCost

    // The list has 16 options: "No Category" first, then 15 fixed categories. The chosen string is
    // stored as trade.
    PickField(
        modifier = Modifier.fillMaxWidth().testTag("crew-mat-trade"),
        label = "Category",
        options = matOptions("No Category", listOf("Electrical","Plumbing","Carpentry","Masonry groundwork","Painting","Welding","Tiling","Excavation","Masonry","Reinforcement","Plastering","Roofing","Steel fixtures","Flooring","Finishes / MEP")),
        value = trade,
        onChange = { trade = it },
        std = true,
        fieldTag = "crew-mat-trade"
    )

    AppTextField(
        value = qty,
        onValueChange = { qty = it },
        label = "Labour Qty",
        modifier = Modifier.fillMaxWidth().testTag("crew-mat-qty"),
        kind = FieldKind.Decimal
    )

    AppTextField(
        value = mqty,
        onValueChange = { mqty = it },
        label = "Mat Qty",
        modifier = Modifier.fillMaxWidth().testTag("crew-mat-matqty"),
        kind = FieldKind.Decimal
    )

    // Prefill the rate from the category's median until the user edits it.
    LaunchedEffect(trade, rateTouched) {
        // As long as the user has not typed a rate, each new trade rewrites rate. For example, a
        // median of 1200 gives "1200", and a trade with no median gives "".
        if (!rateTouched) {
            rate = matState.medianByTrade[trade]?.toString() ?: ""
        }
    }
    AppTextField(
        value = rate,
        onValueChange = { rate = it; rateTouched = true },
        label = "Rate",
        modifier = Modifier.fillMaxWidth().testTag("crew-mat-rate"),
        kind = FieldKind.Decimal
    )

    AppTextField(
        value = deliveryCost,
        onValueChange = { deliveryCost = it },
        label = "Delivery Cost",
        modifier = Modifier.fillMaxWidth().testTag("crew-mat-deliveryprice"),
        kind = FieldKind.Decimal
    )

    // The summary box shows a fixed text line under the inputs.
    Box(
        Modifier.bottomSheetCard(padding = 10.dp)
            .testTag("crew-mat-livecalc")
    ) {
        Text(
            "Material $0 · Labour $0 · Delivery $0 · Total $0",
            color = LocalPalette.current.muted,
            fontSize = 12.sp
        )
    }
}

/**
 * Sheet-hosted editors for the four crew-mat dropdowns.
 * Picking writes to CrewMatState fields.
 */
@Composable
private fun MatPickerHost(matState: CrewMatState) {
    // pickerOpen is read once per composition, and the when covers the four pickers plus null.
    val ed = matState.pickerOpen

    when (ed) {
        // A labour pick also copies that trade's median into rate and clears rateTouched, so
        // automatic prefilling resumes for the new category.
        MatPicker.Labor -> {
            MatCatEditorSheet(
                category = "LABOR",
                withDefault = true,
                defaultLabel = "No labour category",
                sheetHeight = 0.94f,
                onClose = { matState.pickerOpen = null },
                onPick = { value, _ ->
                    matState.trade.value = value
                    matState.rate.value = matState.medianByTrade[value]?.toString() ?: ""
                    matState.rateTouched.value = false
                    matState.pickerOpen = null
                },
                modifier = Modifier.fillMaxSize()
            )
        }
        // An equipment pick stores only the value and closes the sheet.
        MatPicker.Equip -> {
            MatCatEditorSheet(
                category = "EQUIPMENT",
                withDefault = true,
                defaultLabel = "NO EQUIPMENT TYPE",
                sheetHeight = 0.94f,
                onClose = { matState.pickerOpen = null },
                onPick = { value, _ ->
                    matState.equipmentType.value = value
                    matState.pickerOpen = null
                },
                modifier = Modifier.fillMaxSize()
            )
        }
        // A cost code pick stores only the value and closes the sheet.
        MatPicker.CostCode -> {
            MatCatEditorSheet(
                category = "COST_CODE",
                withDefault = true,
                defaultLabel = "No cost code",
                sheetHeight = 0.94f,
                onClose = { matState.pickerOpen = null },
                onPick = { value, _ ->
                    matState.costCode.value = value
                    matState.pickerOpen = null
                },
                modifier = Modifier.fillMaxSize()
            )
        }
        // A designation pick stores only the value and closes the sheet.
        MatPicker.Desig -> {
            MatCatEditorSheet(
                category = "DESIGNATION",
                withDefault = true,
                defaultLabel = "No designation",
                sheetHeight = 0.94f,
                onClose = { matState.pickerOpen = null },
                onPick = { value, _ ->
                    matState.designation.value = value
                    matState.pickerOpen = null
                },
                modifier = Modifier.fillMaxSize()
            )
        }
        // Nothing is drawn with no picker open, and CrewMatFields then shows the normal fields.
        null -> { /* no picker open */ }
    }
}

/** Prepends the no-choice row to the options. */
private fun matOptions(noneLabel: String, trades: List<String>): List<String> =
    listOf(noneLabel) + trades

/** The .crow total row (label left, amount right). */
@Composable
private fun CrewSum(
    label: String,
    amount: String,
    @Suppress("UNUSED_PARAMETER") dim: Boolean = false,
    tag: String? = null,
    strong: Boolean = false,
    @Suppress("UNUSED_PARAMETER") note: String? = null
) {
    val palette = LocalPalette.current
    val texts = LocalTextStyles.current
    // Clip comes before background, so the fill follows the rounded corners. The padding is last,
    // so it sits inside the tinted area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(L.tinyRadius))
            .background(tint(palette.gradText, L.tint07))
            .border(0.5.dp, tint(palette.gradText, L.tint07), RoundedCornerShape(L.tinyRadius))
            .let { if (tag != null) it.testTag(tag) else it }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // A strong row uses the main text color and ExtraBold, and any other row uses muted Bold.
        Text(label, color = if (strong) palette.text else palette.muted, fontWeight = if (strong) FontWeight.ExtraBold else FontWeight.Bold, fontSize = 12.sp)
        // The amount always uses the accent color and the gasBold font, whatever strong is.
        Text(amount, color = palette.gradText, fontSize = 12.sp, fontFamily = texts.gasBold)
    }
}
