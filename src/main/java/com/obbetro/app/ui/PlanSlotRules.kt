package com.obbetro.app.ui

import com.obbetro.shared.truthy

/**
 * Rules for slot plans on list rows.
 */
object PlanSlotRules {
    fun show(i: Map<String, Any?>, list: Map<String, Any?>?): Boolean {
        if (truthy(i["_pending"]) || truthy(i["checked"])) return false
        // A rota row never shows a plan. Otherwise the list's plan flag or any existing slot turns
        // it on.
        return (truthy(list?.get("plan")) || PlanRules.slots(i).isNotEmpty()) && i["rota"] == null
    }
    /** Open spots = need minus filled. */
    fun open(i: Map<String, Any?>) = PlanRules.need(i) - PlanRules.slots(i).size
    /** Row tag for open spots; null when none are open. */
    fun openTag(i: Map<String, Any?>): String? {
        val o = open(i)
        return when {
            o <= 0 -> null
            o > 1 -> "$o open spots"
            // Exactly one spot is open here. With need 1 and no slots it reads "Nobody yet"
            // instead.
            PlanRules.slots(i).isEmpty() -> "Nobody yet"
            else -> "1 open spot"
        }
    }
    fun waiting(mine: Boolean, name: String?): String {
        val who = if (mine) "you" else name ?: "them"
        return "Waiting for $who"
    }
}
