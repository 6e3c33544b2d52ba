/*
 * Patches the list's currency setting, then reads list_currency back from the response to tell the
 * user which currency applies.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.s

/// Set (or clear) the list's own currency.
internal suspend fun crewSetCurrency(c: Ctx, listId: Long, v: String?) {

                            val o = c.w("PATCH", "/api/lists/$listId/crew/settings",
                                J.obj("currency" to v))
                            // A null list_currency means the list uses the owner's default.
                            val cur = s(o["list_currency"])
                            c.note(if (cur == null) "This List Uses the Owner's Default Currency Again"
                                else "This List Now Uses $cur (${CrewMath.moneySym(cur)}). Amounts Stay as Typed.")

}
