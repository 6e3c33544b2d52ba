/*
 * Immutable data class bundling report totals with category, per-day, per-state, balance,
 * settlement and highlight lists.
 */
package com.obbetro.app.ui

data class RReport(
    val totals: RReportTotals,
    val cats: List<RReportCat>,
    val perDay: List<RDay>,
    val perState: List<RStateRow>,
    val balances: List<RBalance>,
    val settle: List<RSettleNamed>,
    val highlights: List<RMemory>,
)
