package com.obbetro.app.ui

/**
 * Navigation targets, each identified by its route hash.
 */
sealed class Screen(val route: String) {
    object Home : Screen("#/")
    object Bell : Screen("#/notifications")
    /**
     * The route is built from id, e.g. ListS(42).route is "#/list/42". Equality compares only id,
     * so ListS(42) never equals Binder(42, name) although both share that route.
     */
    data class ListS(val id: Long) : Screen("#/list/$id")
    // Shares the list route with ListS but also carries the list's name.
    data class Binder(val id: Long, val name: String) : Screen("#/list/$id")
    object Settings : Screen("#/settings")
    object Today : Screen("#/today")
    object Search : Screen("#/search")
    data class History(val id: Long) : Screen("#/snapshots/$id")
    object Types : Screen("#/types")
    object Deleted : Screen("#/deleted")
    object Templates : Screen("#/templates")
    object Invites : Screen("#/invites")
    object Developer : Screen("#/developer")
    object Stars : Screen("#/stars")
    object People : Screen("#/people")
    object Pinned : Screen("#/pinned")
    object Archived : Screen("#/archived")
    object Countdowns : Screen("#/countdowns")
    object Notes : Screen("#/saved")
    object Vault : Screen("#/private")
    object AppLockS : Screen("#/applock")
    // StartTrip is the shop route without a trip id; Shop carries one.
    object StartTrip : Screen("#/shop")
    /**
     * Shop(7).route is "#/shop/7", which is StartTrip's route with the trip id appended.
     */
    data class Shop(val tripId: Long) : Screen("#/shop/$tripId")
}
