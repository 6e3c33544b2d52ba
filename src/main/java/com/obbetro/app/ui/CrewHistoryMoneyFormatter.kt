/*
 * Fixes one currency so each Long amount is formatted through CrewMath.money with it.
 */
package com.obbetro.app.ui

internal class CrewHistoryMoneyFormatter(
    private val cur: String?,
) : Function1<Long, String> {
    override fun invoke(p1: Long) = CrewMath.money(p1, cur)
}
